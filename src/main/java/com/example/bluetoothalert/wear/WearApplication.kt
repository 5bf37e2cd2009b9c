package com.example.bluetoothalert.wear

import android.app.Application
import com.example.bluetoothalert.core.AppLocale

/**
 * Application class for the Wear OS app. Applies the app's locale when the process starts.
 */
class WearApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs at process start, before any activity or receiver, so every screen and notification
        // uses the chosen locale.
        AppLocale.apply(this)
    }
}
