package com.example.bluetoothalert.core

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper

/** Checks whether a device answers over BLE: a GATT connect with a time-out, closed after the answer. */
object LinkProber {

    private const val TIMEOUT_MS = 10_000L

    private val handler = Handler(Looper.getMainLooper())

    /** Open probes by normalised address, touched on the main thread only. */
    private val probes = mutableMapOf<String, BluetoothGatt>()

    fun probeBle(context: Context, address: String, callback: (String, Boolean) -> Unit) {
        val key = MonitoredDevice.normaliseAddress(address)
        if (key in probes) return
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return
        var finished = false
        lateinit var timeout: Runnable
        fun finish(reachable: Boolean) {
            if (finished) return
            finished = true
            handler.removeCallbacks(timeout)
            probes.remove(key)?.let { close(it) }
            callback(key, reachable)
        }
        timeout = Runnable { finish(false) }
        val gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                val up = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED
                handler.post { finish(up) }
            }
        }
        val gatt = try {
            adapter.getRemoteDevice(key).connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (error: SecurityException) {
            null
        } ?: return callback(key, false)
        probes[key] = gatt
        handler.postDelayed(timeout, TIMEOUT_MS)
    }

    fun cancelAll() {
        handler.removeCallbacksAndMessages(null)
        probes.values.forEach { close(it) }
        probes.clear()
    }

    private fun close(gatt: BluetoothGatt) {
        try {
            gatt.disconnect()
            gatt.close()
        } catch (error: SecurityException) {
            // Without the permission the system has already dropped the connection.
        }
    }
}
