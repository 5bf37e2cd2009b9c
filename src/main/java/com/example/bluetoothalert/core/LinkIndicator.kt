package com.example.bluetoothalert.core

/** The lamp shown for a device: link up, down but not watched, or a watched link lost. */
enum class LinkIndicator {
    GREEN,
    AMBER,
    RED;

    companion object {
        fun resolve(status: LinkStatus, monitoring: Boolean): LinkIndicator = when {
            status.isLinkUp -> GREEN
            monitoring -> RED
            else -> AMBER
        }
    }
}
