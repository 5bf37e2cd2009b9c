package com.example.bluetoothalert.core

import android.bluetooth.BluetoothManager
import android.content.Context

/** Bonds the watch holds. */
object BluetoothLinks {

    fun isBonded(context: Context, address: String): Boolean {
        val key = MonitoredDevice.normaliseAddress(address)
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return false
        return try {
            adapter.bondedDevices.orEmpty().any { MonitoredDevice.normaliseAddress(it.address) == key }
        } catch (error: SecurityException) {
            false
        }
    }
}
