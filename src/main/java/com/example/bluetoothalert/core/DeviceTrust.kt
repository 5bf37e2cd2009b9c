package com.example.bluetoothalert.core

/** Whether the watch trusts (is bonded with) a device; [UNKNOWN] when it may not tell. */
enum class DeviceTrust {
    TRUSTED,
    UNTRUSTED,
    UNKNOWN
}
