package com.example.bluetoothalert.core

import java.util.Locale

/**
 * One device on the watch's list, with how its alert reacts and how often its link is checked.
 */
data class MonitoredDevice(
    val address: String,
    val name: String,
    val soundEnabled: Boolean = true,
    val vibrationEnabled: Boolean = true,
    val alertSound: AlertSound = AlertSound.ALARM,
    val alertSoundUri: String? = null,
    val checkIntervalSeconds: Int = DEFAULT_CHECK_INTERVAL_SECONDS,
    val monitoring: Boolean = true,
) {
    /** The name shown to the user; the address stands in for a blank name. */
    val label: String
        get() = name.ifBlank { address }

    companion object {
        /** The check intervals offered, in seconds, ascending. */
        val CHECK_INTERVAL_STEPS = listOf(10, 15, 30, 60, 120, 300, 600)

        const val DEFAULT_CHECK_INTERVAL_SECONDS = 60

        private val ADDRESS_PATTERN = Regex("[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}")

        /** The one key form every address-keyed state uses. */
        fun normaliseAddress(address: String): String = address.trim().uppercase(Locale.ROOT)

        /** Six hex pairs split by ':'. */
        fun isValidAddress(address: String): Boolean = ADDRESS_PATTERN.matches(address)

        fun nearestCheckIntervalStep(seconds: Int): Int =
            CHECK_INTERVAL_STEPS.minBy { kotlin.math.abs(it - seconds) }

        /** A custom sound without a tone to play falls back to the alarm. */
        fun playableSound(sound: AlertSound, uri: String?): AlertSound =
            if (sound == AlertSound.CUSTOM && uri.isNullOrBlank()) AlertSound.ALARM else sound
    }
}
