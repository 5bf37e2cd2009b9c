/*
 * Shared helpers that put Robolectric's shadows into the states the wear tests need and read
 * results back from them. Setup helpers grant permissions, enable the adapter, create named and
 * bonded remote devices, make the default tones playable and write devices into DeviceStore.
 * Driver helpers start BluetoothMonitorService, send broadcasts and then idle the main looper so
 * that work queued there runs before the caller asserts. The players list and the media-player
 * create listener are set by soundOn, and clearProcessState is called after each test to drop
 * alerts and link records that outlive one test.
 */
package com.example.bluetoothalert.wear

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import com.example.bluetoothalert.core.AclConnections
import com.example.bluetoothalert.core.BleRssiCache
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.MonitoredDevice
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The watch as the tests set it up: Robolectric's shadows stand in for its Bluetooth and system services. */
object Fixtures {

    /**
     * A getter, not a stored value, so each test reads the Application Robolectric created for
     * that test.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * NotificationManager shadow, used to fetch a posted notification by id or to list them all.
     */
    val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Bluetooth on, and the app granted what it asks for. */
    fun bluetoothOn() {
        // Granting ahead of time lets permission-gated paths run without a permission request.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS,
        )
        adapter()
    }

    /**
     * The adapter is enabled on every call, so callers that only need an enabled adapter can call
     * this alone.
     */
    fun adapter(): BluetoothAdapter =
        app.getSystemService(BluetoothManager::class.java).adapter.also { shadowOf(it).setEnabled(true) }

    /**
     * bonded selects BOND_BONDED, otherwise BOND_NONE.
     */
    fun device(address: String, name: String, bonded: Boolean = false): BluetoothDevice =
        adapter().getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setBondState(if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
        }

    /** The media players the app creates, each with its shadow. */
    val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()

    /** Volume up, and the default tones (and [extra] ones) playable. */
    fun soundOn(vararg extra: Uri) {
        val audio = app.getSystemService(AudioManager::class.java)
        // A non-zero volume is set on the alarm, ring and notification streams, with no flags.
        listOf(AudioManager.STREAM_ALARM, AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION)
            .forEach { audio.setStreamVolume(it, 5, 0) }
        (listOf(RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE)
            .map { RingtoneManager.getDefaultUri(it) } + extra)
            .forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, it), ShadowMediaPlayer.MediaInfo(60_000, 0)) }
        // Players left from an earlier test are dropped before new ones are collected.
        players.clear()
        // Every MediaPlayer created after this is recorded with its shadow, which is how playing()
        // finds the sounds the app started.
        ShadowMediaPlayer.setCreateListener { player, shadow -> players += player to shadow }
    }

    /** The tones playing now. */
    fun playing(): List<DataSource> = players.filter { it.first.isPlaying }.map { it.second.dataSource }

    /**
     * Builds the DataSource the same way soundOn registers it, so tests can compare it with
     * entries from playing().
     */
    fun tone(uri: Uri): DataSource = DataSource.toDataSource(app, uri)

    /**
     * With linked left null no link state is written; monitoring defaults to watched.
     */
    fun save(address: String, name: String, linked: Boolean? = null, monitoring: Boolean = true) {
        DeviceStore.upsert(app, MonitoredDevice(address, name, monitoring = monitoring))
        if (linked != null) DeviceStore.setLinkState(app, address, linked)
    }

    /**
     * Backdates the trial start by 15 days (15 × 24 × 3 600 000 ms); commit writes at once so the
     * next licence check reads it.
     */
    fun expireTrial() {
        app.getSharedPreferences("license", 0).edit()
            .putLong("trial_started_at", System.currentTimeMillis() - 15 * 24 * 3600_000L).commit()
    }

    /**
     * Creates the service, delivers one start command with startId 1, then idles so work posted
     * while starting has run.
     */
    fun startService(action: String): ServiceController<BluetoothMonitorService> =
        Robolectric.buildService(BluetoothMonitorService::class.java, Intent().setAction(action))
            .create().startCommand(0, 1).also { idle() }

    fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // Receivers are run through the main looper, so the broadcast is idled through before the
        // test checks.
        idle()
    }

    /**
     * With 0 seconds only tasks already due run; a positive value advances the clock and runs
     * delayed tasks that fall inside it.
     */
    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The monitor's alert queue and link records live in the process, beyond one test. */
    fun clearProcessState() {
        // Clears the outstanding alert again and again until outstandingAlert returns null, where
        // the elvis break leaves the loop.
        while (true) BluetoothMonitorService.clearAlert(app, BluetoothMonitorService.outstandingAlert()?.address ?: break)
        AclConnections.clear()
        BleRssiCache.stop()
    }
}
