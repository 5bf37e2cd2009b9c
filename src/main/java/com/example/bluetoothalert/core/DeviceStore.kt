package com.example.bluetoothalert.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * The saved devices and the monitor's persistent state, in the app's SharedPreferences.
 * Every per-address entry is keyed by the normalised address.
 */
object DeviceStore {

    private const val PREFS = "device_store"
    private const val KEY_DEVICES = "devices"
    private const val KEY_MONITORING = "monitoring"
    private const val KEY_TEST_ALERTS = "test_alerts"
    private const val KEY_RESUME_PROMPT_AT = "resume_prompt_at"
    private const val PREFIX_LINK = "link_"
    private const val PREFIX_ANSWERED = "answered_"

    fun devices(context: Context): List<MonitoredDevice> {
        val array = JSONArray(prefs(context).getString(KEY_DEVICES, null) ?: "[]")
        return (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
    }

    fun monitored(context: Context): List<MonitoredDevice> = devices(context).filter { it.monitoring }

    fun find(context: Context, address: String): MonitoredDevice? {
        val key = MonitoredDevice.normaliseAddress(address)
        return devices(context).firstOrNull { MonitoredDevice.normaliseAddress(it.address) == key }
    }

    /** Replaces the device with the same address, or appends it. */
    @Synchronized
    fun upsert(context: Context, device: MonitoredDevice) {
        val key = MonitoredDevice.normaliseAddress(device.address)
        val list = devices(context).toMutableList()
        val index = list.indexOfFirst { MonitoredDevice.normaliseAddress(it.address) == key }
        if (index >= 0) list[index] = device else list += device
        save(context, list)
    }

    @Synchronized
    fun remove(context: Context, address: String) {
        val key = MonitoredDevice.normaliseAddress(address)
        save(context, devices(context).filterNot { MonitoredDevice.normaliseAddress(it.address) == key })
    }

    fun isMonitoring(context: Context): Boolean = prefs(context).getBoolean(KEY_MONITORING, false)

    fun setMonitoring(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_MONITORING, on).apply()
    }

    /** The last recorded link state; null when none was ever recorded. */
    fun linkState(context: Context, address: String): Boolean? {
        val key = PREFIX_LINK + MonitoredDevice.normaliseAddress(address)
        val prefs = prefs(context)
        return if (prefs.contains(key)) prefs.getBoolean(key, false) else null
    }

    fun linkStates(context: Context): Map<String, Boolean> =
        prefs(context).all
            .filterKeys { it.startsWith(PREFIX_LINK) }
            .mapNotNull { (key, value) -> (value as? Boolean)?.let { key.removePrefix(PREFIX_LINK) to it } }
            .toMap()

    fun setLinkState(context: Context, address: String, connected: Boolean) {
        prefs(context).edit().putBoolean(PREFIX_LINK + MonitoredDevice.normaliseAddress(address), connected).apply()
    }

    /** When the answered outage of this device started; 0 when none is remembered. */
    fun answeredOutageAt(context: Context, address: String): Long =
        prefs(context).getLong(PREFIX_ANSWERED + MonitoredDevice.normaliseAddress(address), 0L)

    fun rememberAnsweredOutage(context: Context, address: String, at: Long) {
        prefs(context).edit().putLong(PREFIX_ANSWERED + MonitoredDevice.normaliseAddress(address), at).apply()
    }

    fun forgetAnsweredOutage(context: Context, address: String) {
        prefs(context).edit().remove(PREFIX_ANSWERED + MonitoredDevice.normaliseAddress(address)).apply()
    }

    fun testAlerts(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_TEST_ALERTS, null)?.toSet().orEmpty()

    fun setTestAlerts(context: Context, addresses: Set<String>) {
        prefs(context).edit().putStringSet(KEY_TEST_ALERTS, addresses).apply()
    }

    fun lastResumePromptAt(context: Context): Long = prefs(context).getLong(KEY_RESUME_PROMPT_AT, 0L)

    fun rememberResumePrompt(context: Context, at: Long) {
        prefs(context).edit().putLong(KEY_RESUME_PROMPT_AT, at).apply()
    }

    private fun save(context: Context, devices: List<MonitoredDevice>) {
        val array = JSONArray()
        devices.forEach { array.put(toJson(it)) }
        prefs(context).edit().putString(KEY_DEVICES, array.toString()).apply()
    }

    private fun toJson(device: MonitoredDevice): JSONObject = JSONObject()
        .put("address", device.address)
        .put("name", device.name)
        .put("sound", device.soundEnabled)
        .put("vibration", device.vibrationEnabled)
        .put("alertSound", device.alertSound.name)
        .put("alertSoundUri", device.alertSoundUri)
        .put("checkInterval", device.checkIntervalSeconds)
        .put("monitoring", device.monitoring)

    private fun fromJson(json: JSONObject): MonitoredDevice = MonitoredDevice(
        address = json.getString("address"),
        name = json.optString("name"),
        soundEnabled = json.optBoolean("sound", true),
        vibrationEnabled = json.optBoolean("vibration", true),
        alertSound = AlertSound.values().firstOrNull { it.name == json.optString("alertSound") } ?: AlertSound.ALARM,
        alertSoundUri = if (json.isNull("alertSoundUri")) null else json.getString("alertSoundUri"),
        checkIntervalSeconds = json.optInt("checkInterval", MonitoredDevice.DEFAULT_CHECK_INTERVAL_SECONDS),
        monitoring = json.optBoolean("monitoring", true),
    )

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
