/*
 * Filters broadcasts down to the watchdog alarm action and passes each match to
 * MonitorRevive.recover, which reschedules or cancels the alarm and restarts the monitor service
 * when it has gone quiet.
 */
package com.example.bluetoothalert.wear

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.bluetoothalert.core.MonitorWatchdog

/**
 * Receives the watchdog alarm and asks [MonitorRevive] whether the monitor is still reporting.
 */
class MonitorWatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent gives a null action here, so it is logged and ignored like any other
        // action.
        if (intent?.action != MonitorWatchdog.ACTION_WATCHDOG) {
            Log.w(TAG, "Ignoring unexpected broadcast ${intent?.action}")
            return
        }
        MonitorRevive.recover(context, "watchdog")
    }

    private companion object {
        const val TAG = "BtWatchdog"
    }
}
