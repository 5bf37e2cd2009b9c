package com.example.bluetoothalert.core

/**
 * The outstanding alerts, one per address. The first one is the alert on screen.
 */
class AlertQueue {

    private val alerts = mutableListOf<Alert>()

    /**
     * A new or displayed alert goes first and becomes [current]. With [keepQueuedPosition] an alert
     * already waiting further back is replaced where it stands.
     */
    @Synchronized
    fun add(alert: Alert, keepQueuedPosition: Boolean) {
        val index = indexOf(alert.address)
        if (keepQueuedPosition && index > 0) {
            alerts[index] = alert
            return
        }
        if (index >= 0) alerts.removeAt(index)
        alerts.add(0, alert)
    }

    @Synchronized
    fun all(): List<Alert> = alerts.toList()

    @Synchronized
    fun current(): Alert? = alerts.firstOrNull()

    @Synchronized
    fun find(address: String): Alert? = alerts.getOrNull(indexOf(address))

    @Synchronized
    fun drop(address: String): Boolean {
        val index = indexOf(address)
        if (index < 0) return false
        alerts.removeAt(index)
        return true
    }

    /** Present, but waiting behind the alert on screen. */
    @Synchronized
    fun isQueued(address: String): Boolean = indexOf(address) > 0

    private fun indexOf(address: String): Int {
        val key = MonitoredDevice.normaliseAddress(address)
        return alerts.indexOfFirst { MonitoredDevice.normaliseAddress(it.address) == key }
    }
}
