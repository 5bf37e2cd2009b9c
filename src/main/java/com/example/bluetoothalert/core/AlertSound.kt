package com.example.bluetoothalert.core

/** Which sound an alert plays: one of the system's default tones, or a tone the user picked. */
enum class AlertSound {
    ALARM,
    NOTIFICATION,
    RINGTONE,
    CUSTOM
}
