package com.example.bluetoothalert.wear

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import com.example.bluetoothalert.core.AppLog
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.License
import com.example.bluetoothalert.core.MonitorWatchdog

/**
 * Checks the monitor again: keeps the watchdog alarm scheduled while monitoring is on and,
 * when the monitor has gone quiet or its service is gone, starts it again.
 *
 * Every nudge is gated behind [License.isLicensed]. When unlicensed the watchdog alarm is
 * cancelled instead.
 */
object MonitorRevive {

    private const val TAG = "BtRevive"

    /**
     * Runs on every alarm and system event, so it must be cheap to repeat: when all checks pass it
     * only reschedules the alarm and returns.
     */
    fun recover(context: Context, reason: String) {
        if (!License.isLicensed(context)) {
            // Nothing to recover: make sure no alarm keeps waking us either.
            MonitorWatchdog.cancel(context, MonitorWatchdogReceiver::class.java)
            return
        }
        // Monitoring was switched off: an alarm from an earlier session must not wake us later.
        if (!DeviceStore.isMonitoring(context)) {
            MonitorWatchdog.forget(context)
            MonitorWatchdog.cancel(context, MonitorWatchdogReceiver::class.java)
            return
        }
        // Rescheduled before the health check, so the watchdog keeps firing even if the restart
        // below fails.
        MonitorWatchdog.schedule(context, MonitorWatchdogReceiver::class.java)

        // A fresh heartbeat alone is not enough: the service itself must also be running.
        if (MonitorWatchdog.isAlive(context) && isServiceRunning(context)) return

        Log.i(TAG, "Monitor not reporting at $reason, starting it again")
        AppLog.log(context, TAG, "Monitor not reporting at $reason, starting it again")
        if (!BluetoothMonitorService.start(context)) {
            // The start was refused; ask the user by notification to resume the monitor.
            BluetoothMonitorService.notifyResumeNeeded(context)
        }
    }

    /**
     * Is [BluetoothMonitorService] running according to the system?
     *
     * When the system cannot be asked, the heartbeat is trusted and this answers true.
     */
    private fun isServiceRunning(context: Context): Boolean {
        return try {
            // A missing ActivityManager counts as running, so only the heartbeat decides then.
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return true
            // Int.MAX_VALUE lists every service, so the monitor cannot be cut off by a limit.
            val services = manager.getRunningServices(Int.MAX_VALUE) ?: return true
            services.any { it.service.className == BluetoothMonitorService::class.java.name }
        } catch (e: SecurityException) {
            Log.w(TAG, "Cannot list services, trusting the heartbeat", e)
            true
        }
    }
}
