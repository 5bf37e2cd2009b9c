package com.example.bluetoothalert.core

/** What a link sample asks for: [ALERT] pages now, [NONE] needs nothing. */
enum class LinkEvent {
    NONE,
    ALERT
}
