package com.example.bluetoothalert.core

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Base of every screen: applies the app's locale before the screen builds its views. */
open class LocaledActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        AppLocale.apply(this)
        super.onCreate(savedInstanceState)
    }
}
