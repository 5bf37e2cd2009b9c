package com.example.bluetoothalert.core

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Logs to logcat and to a bounded log file in the app's storage, which the logs button shows. */
object AppLog {

    private const val FILE_NAME = "app.log"
    private const val MAX_LINES = 300

    @Synchronized
    fun log(context: Context, tag: String, message: String) {
        Log.i(tag, message)
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())
        val lines = (read(context).lines().filter { it.isNotEmpty() } + "$time $tag: $message").takeLast(MAX_LINES)
        try {
            file(context).writeText(lines.joinToString("\n", postfix = "\n"))
        } catch (error: Exception) {
            Log.w(tag, "Cannot write the app log", error)
        }
    }

    /** The logged lines, oldest first; empty when nothing was logged. */
    @Synchronized
    fun read(context: Context): String {
        val file = file(context)
        return if (file.exists()) file.readText() else ""
    }

    private fun file(context: Context) = File(context.applicationContext.filesDir, FILE_NAME)
}
