package com.example.bluetoothalert.core

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import java.util.Locale

/** Decodes Bluetooth profile connection broadcasts. */
object ProfileBroadcast {

    private const val BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb"

    /** Service class ids (16-bit, as in the Bluetooth base UUID) and the profile each belongs to. */
    private val SERVICE_PROFILES = mapOf(
        "1108" to BluetoothProfile.HEADSET,
        "111e" to BluetoothProfile.HEADSET,
        "111f" to BluetoothProfile.HEADSET,
        "110a" to BluetoothProfile.A2DP,
        "110b" to BluetoothProfile.A2DP,
        "110d" to BluetoothProfile.A2DP,
        "1801" to BluetoothProfile.GATT,
    )

    /** The first extra given decides: connected is true, disconnected false, anything else null. */
    fun connectedFromExtras(profileState: Int?, adapterState: Int?, connectionState: Int?): Boolean? =
        when (profileState ?: adapterState ?: connectionState) {
            BluetoothProfile.STATE_CONNECTED -> true
            BluetoothProfile.STATE_DISCONNECTED -> false
            else -> null
        }

    fun profileOf(uuid: String?): Int? {
        val text = uuid?.trim()?.lowercase(Locale.ROOT) ?: return null
        if (!text.startsWith("0000") || !text.endsWith(BASE_UUID_SUFFIX)) return null
        return SERVICE_PROFILES[text.substring(4, 8)]
    }

    fun profileForAction(action: String?): Int? = when (action) {
        BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> BluetoothProfile.HEADSET
        BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> BluetoothProfile.A2DP
        else -> null
    }
}
