/*
 * Keeps two things for checking on the monitor: a repeating wake-up alarm that sends
 * ACTION_WATCHDOG to the receiver class passed in, and a wall-clock heartbeat in its own
 * preferences file. The monitor calls beat on each pass, isAlive judges the heartbeat's age, and
 * stopping monitoring calls both cancel and forget. cancel only finds the alarm because
 * pendingIntent rebuilds an equal intent each time, with the same class, action and request code.
 */
package com.example.bluetoothalert.core

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * A repeating alarm that checks on the monitor, and the heartbeat the monitor leaves on every
 * pass so the check can tell whether it still runs.
 */
object MonitorWatchdog {

    const val ACTION_WATCHDOG = "com.example.bluetoothalert.action.WATCHDOG"

    private const val PREFS = "watchdog"
    private const val KEY_BEAT_AT = "beat_at"
    private const val INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES

    /** The service beats at least every 30 s; two missed beats and more mean it stopped. */
    private const val ALIVE_MS = 90_000L

    fun schedule(context: Context, receiverClass: Class<out BroadcastReceiver>) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        // Inexact so the system may batch wake-ups; the first fires one interval from now on the
        // elapsed clock, which keeps counting while the device sleeps.
        alarms.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + INTERVAL_MS,
            INTERVAL_MS,
            pendingIntent(context, receiverClass),
        )
    }

    fun cancel(context: Context, receiverClass: Class<out BroadcastReceiver>) {
        context.getSystemService(AlarmManager::class.java)?.cancel(pendingIntent(context, receiverClass))
    }

    fun beat(context: Context) {
        prefs(context).edit().putLong(KEY_BEAT_AT, System.currentTimeMillis()).apply()
    }

    fun forget(context: Context) {
        prefs(context).edit().remove(KEY_BEAT_AT).apply()
    }

    fun isAlive(context: Context): Boolean {
        val beatAt = prefs(context).getLong(KEY_BEAT_AT, 0L)
        // A missing beat reads as 0 and counts as stopped. Example: a beat at T is alive at T+89
        // 999 ms and not at T+90 000.
        return beatAt > 0L && System.currentTimeMillis() - beatAt < ALIVE_MS
    }

    private fun pendingIntent(context: Context, receiverClass: Class<out BroadcastReceiver>): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, receiverClass).setAction(ACTION_WATCHDOG),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
