package com.example.bluetoothalert.wear

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.bluetoothalert.core.AclConnections

/**
 * Wakes the monitor on system events: the user unlocks, the charger is plugged in or out,
 * or a Bluetooth ACL link connects or disconnects. [MonitorRevive] checks what actually
 * needs doing.
 *
 * ACL events are additionally remembered in [AclConnections].
 */
class ReviveReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        // Filtering here keeps any other action from causing a recovery check.
        if (action !in ACTIONS) return

        if (action == BluetoothDevice.ACTION_ACL_CONNECTED ||
            action == BluetoothDevice.ACTION_ACL_DISCONNECTED
        ) {
            // Only ACL events carry a device, whose address is recorded; an empty or missing one
            // is not recorded, but the monitor is still checked.
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            val address = device?.address ?: intent.getStringExtra(EXTRA_ADDRESS_KEY)
            if (!address.isNullOrBlank()) {
                // The second argument is true for a connect and false for a disconnect.
                AclConnections.record(address, action == BluetoothDevice.ACTION_ACL_CONNECTED)
            }
        }

        // The last dotted part of the action, e.g. "ACL_CONNECTED", labels the log.
        MonitorRevive.recover(context, action.substringAfterLast('.'))
    }

    private companion object {
        const val EXTRA_ADDRESS_KEY = "android.bluetooth.device.extra.ADDRESS"

        val ACTIONS = setOf(
            Intent.ACTION_USER_PRESENT,
            Intent.ACTION_POWER_CONNECTED,
            Intent.ACTION_POWER_DISCONNECTED,
            BluetoothDevice.ACTION_ACL_CONNECTED,
            BluetoothDevice.ACTION_ACL_DISCONNECTED
        )
    }
}
