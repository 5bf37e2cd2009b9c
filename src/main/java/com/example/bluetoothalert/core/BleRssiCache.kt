package com.example.bluetoothalert.core

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/** Signal strength of the watched devices, from a low-power BLE scan for their addresses. */
object BleRssiCache {

    /** A reading older than this no longer tells the signal. */
    private const val MAX_AGE_MS = 2 * 60 * 1000L

    private class Sample(val rssi: Int, val at: Long)

    private val samples = ConcurrentHashMap<String, Sample>()
    private var scanning: Set<String> = emptySet()
    private var scanContext: Context? = null

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            samples[MonitoredDevice.normaliseAddress(result.device.address)] =
                Sample(result.rssi, System.currentTimeMillis())
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { onScanResult(0, it) }
        }
    }

    /** Scans for [addresses]; called on every pass, it only restarts the scan when the set changed. */
    @Synchronized
    fun start(context: Context, addresses: Set<String>) {
        val keys = addresses.map { MonitoredDevice.normaliseAddress(it) }.toSet()
        if (keys == scanning) return
        stop()
        if (keys.isEmpty()) return
        val scanner = context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner ?: return
        val filters = keys.map { ScanFilter.Builder().setDeviceAddress(it).build() }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build()
        try {
            scanner.startScan(filters, settings, callback)
            scanning = keys
            scanContext = context.applicationContext
        } catch (error: SecurityException) {
            // No scan permission: the rows show the signal as unknown.
        }
    }

    @Synchronized
    fun stop() {
        val context = scanContext ?: return
        scanContext = null
        scanning = emptySet()
        try {
            context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner?.stopScan(callback)
        } catch (error: SecurityException) {
            // The scan ends with the permission.
        }
    }

    /** The last signal strength in dBm, or null when none is recent. */
    fun rssi(address: String): Int? {
        val sample = samples[MonitoredDevice.normaliseAddress(address)] ?: return null
        return if (System.currentTimeMillis() - sample.at <= MAX_AGE_MS) sample.rssi else null
    }
}
