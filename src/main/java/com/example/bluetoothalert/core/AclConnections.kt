package com.example.bluetoothalert.core

import java.util.concurrent.ConcurrentHashMap

/** The last ACL connect or disconnect broadcast seen for each address, with its time. */
object AclConnections {

    private class Record(val connected: Boolean, val at: Long)

    private val records = ConcurrentHashMap<String, Record>()

    fun record(address: String, connected: Boolean) {
        records[MonitoredDevice.normaliseAddress(address)] = Record(connected, System.currentTimeMillis())
    }

    /** The recorded state, or null when there is none or it is older than [maxAgeMs]. */
    fun state(address: String, maxAgeMs: Long): Boolean? {
        val record = records[MonitoredDevice.normaliseAddress(address)] ?: return null
        if (System.currentTimeMillis() - record.at > maxAgeMs) return null
        return record.connected
    }

    fun clear() {
        records.clear()
    }
}
