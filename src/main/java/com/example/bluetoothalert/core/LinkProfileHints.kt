package com.example.bluetoothalert.core

import java.util.concurrent.ConcurrentHashMap

/** The Bluetooth profiles (BluetoothProfile ids) each device has been seen connected through. */
object LinkProfileHints {

    private val hints = ConcurrentHashMap<String, Set<Int>>()

    fun learn(address: String, profiles: Set<Int>) {
        hints.merge(MonitoredDevice.normaliseAddress(address), profiles) { old, new -> old + new }
    }

    fun profiles(address: String): Set<Int> = hints[MonitoredDevice.normaliseAddress(address)].orEmpty()
}
