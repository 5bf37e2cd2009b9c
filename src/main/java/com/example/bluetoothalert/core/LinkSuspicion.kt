package com.example.bluetoothalert.core

/**
 * Devices whose up-reading went stale: when each was first seen unconfirmed, until a live
 * reading confirms it or the time-out says the link is down.
 */
class LinkSuspicion {

    private val since = mutableMapOf<String, Long>()

    /** Keeps the first time; later calls leave it. */
    fun noteUnconfirmed(key: String, now: Long) {
        since.getOrPut(key(key)) { now }
    }

    fun noteConfirmed(key: String) {
        since.remove(key(key))
    }

    fun isUnconfirmed(key: String): Boolean = key(key) in since

    fun hasTimedOut(key: String, now: Long): Boolean {
        val first = since[key(key)] ?: return false
        return now - first >= TIMEOUT_MS
    }

    fun hasAny(): Boolean = since.isNotEmpty()

    fun retain(keys: Set<String>) {
        since.keys.retainAll(keys)
    }

    fun clearAll() {
        since.clear()
    }

    private fun key(address: String) = MonitoredDevice.normaliseAddress(address)

    private companion object {
        /** Two probes, 30 s apart, get their chance before the link counts as down. */
        const val TIMEOUT_MS = 60_000L
    }
}
