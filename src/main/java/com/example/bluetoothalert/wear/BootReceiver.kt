package com.example.bluetoothalert.wear

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.bluetoothalert.core.AppLog
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.License
import com.example.bluetoothalert.core.MonitorWatchdog

/**
 * Restarts Bluetooth monitoring after a boot or app update, but ONLY when
 * monitoring was switched on and the licence is still active.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Bails out before touching the watchdog, so a device that was never monitored, or whose
        // licence lapsed, gets neither a watchdog nor a start attempt.
        if (!DeviceStore.isMonitoring(context) || !License.isLicensed(context)) return

        Log.i(TAG, "Restarting Bluetooth monitoring for ${DeviceStore.monitored(context).size} device(s)")
        AppLog.log(context, TAG, "Boot/update received, recovering the monitor")

        // The watchdog is armed BEFORE the service is started, so it stays
        // in place even if the start fails.
        MonitorWatchdog.schedule(context, MonitorWatchdogReceiver::class.java)
        // Runs after schedule and before start; keep this order when editing, since the watchdog
        // must already be armed if start fails.
        MonitorWatchdog.forget(context)
        if (!BluetoothMonitorService.start(context)) {
            Log.w(TAG, "Monitoring stays off until the app is opened again")
            // Start can fail at this point, so the user is asked to reopen the app rather than
            // left without monitoring.
            BluetoothMonitorService.notifyResumeNeeded(context)
        }
    }

    private companion object {
        const val TAG = "WearBootReceiver"
    }
}
