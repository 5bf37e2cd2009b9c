package com.example.bluetoothalert.core

/**
 * Per device: whether its link has ever been up (armed), and the outage opened when an armed
 * link goes down. An outage pages once [graceMs] has passed, then again every [resendMs] until it
 * is answered or the link is back.
 */
class LinkTracker(private val graceMs: Long, private val resendMs: Long) {

    private class Outage(val startedAt: Long, var answered: Boolean = false, var alertedAt: Long = 0L)

    private val armed = mutableSetOf<String>()
    private val outages = mutableMapOf<String, Outage>()

    fun markLinked(address: String) {
        armed += key(address)
    }

    fun wasEverConnected(address: String): Boolean = key(address) in armed

    /**
     * Feeds one sample. An up sample ends the outage only when [authoritative]; a down sample of
     * an armed device opens one, and answers [LinkEvent.ALERT] whenever a page is due.
     */
    fun observe(address: String, connected: Boolean, now: Long, authoritative: Boolean): LinkEvent {
        val key = key(address)
        if (connected) {
            if (authoritative) outages.remove(key)
            return LinkEvent.NONE
        }
        if (key !in armed) return LinkEvent.NONE
        val outage = outages.getOrPut(key) { Outage(now) }
        if (outage.answered || now - outage.startedAt < graceMs) return LinkEvent.NONE
        if (outage.alertedAt > 0L && now - outage.alertedAt < resendMs) return LinkEvent.NONE
        outage.alertedAt = now
        return LinkEvent.ALERT
    }

    fun outageStartedAt(address: String): Long = outages[key(address)]?.startedAt ?: 0L

    fun hasAnsweredOutage(address: String): Boolean = outages[key(address)]?.answered == true

    /** Marks the open outage answered; returns when it started, or 0 when none is open. */
    fun acknowledge(address: String): Long {
        val outage = outages[key(address)] ?: return 0L
        outage.answered = true
        return outage.startedAt
    }

    fun restoreAnsweredOutage(address: String, at: Long) {
        outages[key(address)] = Outage(at, answered = true)
    }

    /** An open outage still inside its grace, not yet paged. */
    fun hasUnraisedWarning(address: String, now: Long): Boolean {
        val outage = outages[key(address)] ?: return false
        return !outage.answered && outage.alertedAt == 0L && now - outage.startedAt < graceMs
    }

    fun reset() {
        armed.clear()
        outages.clear()
    }

    private fun key(address: String) = MonitoredDevice.normaliseAddress(address)
}
