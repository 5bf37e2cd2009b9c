package com.example.bluetoothalert.core

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Finds devices for the add screen: classic discovery for nearby ones, the bonded set for trusted
 * ones, and bonding as the confirmation that makes a nearby device trusted.
 */
class DeviceDiscovery(private val context: Context) {

    interface Listener {
        fun onDeviceFound(device: BluetoothDevice, advertisedName: String?)
        fun onBondStateChanged(device: BluetoothDevice, previousState: Int, newState: Int)
        fun onScanFinished()
        fun onConfirmationTimedOut(device: BluetoothDevice)
    }

    private var listener: Listener? = null
    private var receiver: BroadcastReceiver? = null
    private val found = LinkedHashSet<String>()
    private val handler = Handler(Looper.getMainLooper())
    private var pending: BluetoothDevice? = null
    private val confirmationTimeout = Runnable {
        val device = pending ?: return@Runnable
        pending = null
        listener?.onConfirmationTimedOut(device)
    }

    private val adapter: BluetoothAdapter?
        get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    fun attach(listener: Listener) {
        this.listener = listener
        register()
    }

    fun detach() {
        listener = null
        handler.removeCallbacks(confirmationTimeout)
        pending = null
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }

    /** Starts classic discovery; false when Bluetooth is off, missing, or not permitted. */
    fun startScan(): Boolean {
        val adapter = adapter ?: return false
        register()
        found.clear()
        return try {
            if (!adapter.isEnabled) return false
            adapter.cancelDiscovery()
            adapter.startDiscovery()
        } catch (error: SecurityException) {
            false
        }
    }

    fun stopScan() {
        try {
            adapter?.cancelDiscovery()
        } catch (error: SecurityException) {
            // Without the permission no discovery of ours can be running.
        }
    }

    /** Normalised addresses found by the current scan. */
    fun foundAddresses(): Set<String> = found.toSet()

    fun trustOf(device: BluetoothDevice): DeviceTrust {
        if (!BluetoothAccess.hasConnect(context)) return DeviceTrust.UNKNOWN
        return try {
            if (device.bondState == BluetoothDevice.BOND_BONDED) DeviceTrust.TRUSTED else DeviceTrust.UNTRUSTED
        } catch (error: SecurityException) {
            DeviceTrust.UNKNOWN
        }
    }

    fun isTrusted(device: BluetoothDevice): Boolean = trustOf(device) == DeviceTrust.TRUSTED

    fun trustedDevices(): List<BluetoothDevice> {
        if (!BluetoothAccess.hasConnect(context)) return emptyList()
        return try {
            adapter?.bondedDevices.orEmpty().toList()
        } catch (error: SecurityException) {
            emptyList()
        }
    }

    fun remoteDevice(address: String): BluetoothDevice? = try {
        adapter?.getRemoteDevice(MonitoredDevice.normaliseAddress(address))
    } catch (error: IllegalArgumentException) {
        null
    }

    /** Starts bonding, which asks the user to confirm on both devices; false when it could not start. */
    fun requestConfirmation(device: BluetoothDevice): Boolean {
        register()
        val started = try {
            device.createBond()
        } catch (error: SecurityException) {
            false
        }
        if (started) {
            pending = device
            handler.removeCallbacks(confirmationTimeout)
            handler.postDelayed(confirmationTimeout, CONFIRMATION_TIMEOUT_MS)
        }
        return started
    }

    private fun register() {
        if (receiver != null) return
        val newReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val device = deviceOf(intent)
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> device?.let {
                        found += MonitoredDevice.normaliseAddress(it.address)
                        listener?.onDeviceFound(it, intent.getStringExtra(BluetoothDevice.EXTRA_NAME))
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> listener?.onScanFinished()
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED -> device?.let {
                        val newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                        val previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)
                        if (newState != BluetoothDevice.BOND_BONDING && it.address == pending?.address) {
                            pending = null
                            handler.removeCallbacks(confirmationTimeout)
                        }
                        listener?.onBondStateChanged(it, previous, newState)
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(newReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(newReceiver, filter)
        }
        receiver = newReceiver
    }

    private fun deviceOf(intent: Intent): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }

    private companion object {
        /** How long the user has to confirm the bond before the request counts as unanswered. */
        const val CONFIRMATION_TIMEOUT_MS = 30_000L
    }
}
