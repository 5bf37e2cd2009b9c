package com.example.bluetoothalert.core

import android.content.Context

/**
 * The app's trial: it starts at the first check, kept in the app's preferences, and ends after
 * [TRIAL_DAYS] days. A clock set back before the start does not reopen it.
 */
object License {

    private const val PREFS = "license"
    private const val KEY_TRIAL_STARTED_AT = "trial_started_at"
    private const val TRIAL_DAYS = 14
    private const val TRIAL_MS = TRIAL_DAYS * 24 * 60 * 60 * 1000L

    fun isLicensed(context: Context): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        var startedAt = prefs.getLong(KEY_TRIAL_STARTED_AT, 0L)
        if (startedAt == 0L) {
            startedAt = now
            prefs.edit().putLong(KEY_TRIAL_STARTED_AT, startedAt).apply()
        }
        return now - startedAt in 0 until TRIAL_MS
    }
}
