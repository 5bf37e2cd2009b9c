package com.example.bluetoothalert.core

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import java.util.concurrent.ConcurrentHashMap

/** The sound and vibration of an alert: one ringtone per device, one shared vibrator. */
object AlertReaction {

    private val VIBRATION_PATTERN = longArrayOf(0, 800, 400, 800, 400, 800)

    private val sounds = ConcurrentHashMap<String, Ringtone>()

    /** Plays the device's alert sound, replacing any sound it already plays. */
    fun playSound(context: Context, address: String, sound: AlertSound, uri: String?, loop: Boolean = true) {
        val key = MonitoredDevice.normaliseAddress(address)
        stopSound(context, key)
        val ringtone = RingtoneManager.getRingtone(context, soundUri(sound, uri)) ?: return
        ringtone.audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.isLooping = loop
        sounds[key] = ringtone
        ringtone.play()
    }

    fun stopSound(context: Context, address: String) {
        sounds.remove(MonitoredDevice.normaliseAddress(address))?.stop()
    }

    fun stopAllSounds() {
        sounds.keys.toList().forEach { key -> sounds.remove(key)?.stop() }
    }

    fun vibrate(context: Context) {
        vibrator(context)?.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, -1))
    }

    fun stopVibration(context: Context) {
        vibrator(context)?.cancel()
    }

    private fun soundUri(sound: AlertSound, uri: String?): Uri? {
        val playable = MonitoredDevice.playableSound(sound, uri)
        if (playable == AlertSound.CUSTOM) return Uri.parse(uri)
        val type = when (playable) {
            AlertSound.NOTIFICATION -> RingtoneManager.TYPE_NOTIFICATION
            AlertSound.RINGTONE -> RingtoneManager.TYPE_RINGTONE
            else -> RingtoneManager.TYPE_ALARM
        }
        return RingtoneManager.getDefaultUri(type)
    }

    private fun vibrator(context: Context): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            context.getSystemService(Vibrator::class.java)
        }
}
