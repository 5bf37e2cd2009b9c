package com.example.bluetoothalert.core

/** One reading of a device's link. */
enum class LinkStatus {
    CONNECTED,
    DISCONNECTED;

    val isLinkUp: Boolean
        get() = this == CONNECTED
}
