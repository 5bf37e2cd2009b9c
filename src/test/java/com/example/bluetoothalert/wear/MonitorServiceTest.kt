/*
 * Runs BluetoothMonitorService against shadowed Bluetooth, audio, vibrator and alarm services, and
 * checks how it pages for lost links and how paging stops. Before each test, setUp turns Bluetooth
 * and sound on and marks monitoring on. Tests then save devices with a link state, start the
 * service with ACTION_START_MONITORING and send ACL or profile broadcasts, which
 * Fixtures.broadcast runs by idling the main looper. Results are read from notifications keyed by
 * notificationIdFor, DeviceStore's link and answered state, the vibrator shadow, the players
 * Fixtures records and the alert activity the service starts.
 */
package com.example.bluetoothalert.wear

import android.app.AlarmManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.media.RingtoneManager
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.widget.TextView
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.wear.BluetoothMonitorService.Companion.notificationIdFor
import com.example.bluetoothalert.wear.Fixtures.app
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MonitorServiceTest {

    private val phone = "AA:BB:CC:DD:EE:01"
    private val buds = "AA:BB:CC:DD:EE:02"

    /**
     * Read fresh on each use; its shadow reports whether it is vibrating or cancelled.
     */
    private val vibrator: Vibrator get() = app.getSystemService(VibratorManager::class.java).defaultVibrator

    @Before
    fun setUp() {
        Fixtures.bluetoothOn()
        Fixtures.soundOn()
        DeviceStore.setMonitoring(app, true)
    }

    /**
     * The default alarm tone, which a device saved with default settings is expected to play.
     */
    private val alarmTone get() = Fixtures.tone(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))

    @After
    fun tearDown() = Fixtures.clearProcessState()

    /**
     * Sends an ACL broadcast that carries the BluetoothDevice extra, as the system does.
     */
    private fun acl(action: String, device: BluetoothDevice) =
        Fixtures.broadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))

    /**
     * Adapter-wide connection change with the new state in EXTRA_CONNECTION_STATE.
     */
    private fun profileState(device: BluetoothDevice, state: Int) = Fixtures.broadcast(
        Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state),
    )

    /**
     * An alert counts as posted while a notification with the device's id exists.
     */
    private fun alertPosted(address: String) = Fixtures.notifications.getNotification(notificationIdFor(address)) != null

    @Test
    fun aWatchedLinkThatDropsPagesAndItsReturnClearsTheAlert() {
        val phoneDevice = Fixtures.device(phone, "Phone", bonded = true)
        val budsDevice = Fixtures.device(buds, "Buds", bonded = true)
        Fixtures.save(phone, "Phone", linked = true)
        Fixtures.save(buds, "Buds", linked = true, monitoring = false)
        Fixtures.startService(BluetoothMonitorService.ACTION_START_MONITORING)

        // The buds are saved with monitoring off, so their drop must not page.
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, budsDevice)
        assertFalse(alertPosted(buds))
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, phoneDevice)
        // The watched phone's drop pages in every way: notification, link stored as false,
        // outstanding alert, alert screen, vibration and the alarm tone.
        assertTrue(alertPosted(phone))
        assertEquals(false, DeviceStore.linkState(app, phone))
        assertEquals(phone, BluetoothMonitorService.outstandingAlert()?.address)
        assertEquals(WearAlertActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(shadowOf(vibrator).isVibrating)
        assertEquals(listOf(alarmTone), Fixtures.playing())

        // A broadcast that names the device by its address alone.
        Fixtures.broadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra("android.bluetooth.device.extra.ADDRESS", phone))
        // Reconnecting clears the notification and the outstanding alert and stops vibration and
        // sound.
        assertFalse(alertPosted(phone))
        assertNull(BluetoothMonitorService.outstandingAlert())
        assertTrue(shadowOf(vibrator).isCancelled)
        assertTrue(Fixtures.playing().isEmpty())
    }

    @Test
    fun aProfileDropPagesAndThePollThatSeesTheDeviceAgainClearsIt() {
        val phoneDevice = Fixtures.device(phone, "Phone", bonded = true)
        Fixtures.save(phone, "Phone")
        Fixtures.startService(BluetoothMonitorService.ACTION_START_MONITORING)
        // A profile connect records the link as up, the baseline for the drop that follows.
        profileState(phoneDevice, BluetoothProfile.STATE_CONNECTED)
        assertEquals(true, DeviceStore.linkState(app, phone))

        profileState(phoneDevice, BluetoothProfile.STATE_DISCONNECTED)
        assertTrue(alertPosted(phone))

        // Marks the phone GATT-connected in the BluetoothManager shadow, where a connection check
        // can find it.
        shadowOf(app.getSystemService(BluetoothManager::class.java))
            .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, phoneDevice)
        // The test expects a poll within two seconds to find the phone connected, record the link
        // up and clear the alert.
        Fixtures.idle(2)
        assertEquals(true, DeviceStore.linkState(app, phone))
        assertFalse(alertPosted(phone))
    }

    @Test
    fun answeringStopsTheAlertShowsTheNextAndOutlastsARestart() {
        val phoneDevice = Fixtures.device(phone, "Phone", bonded = true)
        val budsDevice = Fixtures.device(buds, "Buds", bonded = true)
        Fixtures.save(phone, "Phone", linked = true)
        Fixtures.save(buds, "Buds", linked = true)
        val service = Fixtures.startService(BluetoothMonitorService.ACTION_START_MONITORING)
        // Phone drops first and buds second, so two alerts are outstanding.
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, phoneDevice)
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, budsDevice)

        // The alert screen is launched from the intent the service started.
        val screen = Robolectric.buildActivity(WearAlertActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val shown = { screen.get().findViewById<TextView>(R.id.alertDevice).text.toString() }
        // The newest alert is shown first.
        assertEquals("Buds", shown())
        screen.get().findViewById<View>(R.id.btnDismiss).performClick()
        assertFalse(alertPosted(buds))
        // Dismissing the buds leaves the phone's alert, so the screen stays open and the alarm
        // tone keeps playing.
        assertEquals("Phone", shown())
        assertFalse(screen.get().isFinishing)
        assertEquals(listOf(alarmTone), Fixtures.playing())
        // Dismissal stores a positive answered time for the buds outage.
        val answeredAt = DeviceStore.answeredOutageAt(app, buds)
        assertTrue(answeredAt > 0)

        // The notification's answer action.
        service.withIntent(Intent().setAction(BluetoothMonitorService.ACTION_ANSWER_ALERT)
            .putExtra(BluetoothMonitorService.EXTRA_DEVICE_ADDRESS, phone)).startCommand(0, 2)
        // Answering the last alert through the service's answer intent closes the screen and
        // silences everything.
        Fixtures.idle()
        assertFalse(alertPosted(phone))
        assertTrue(screen.get().isFinishing)
        assertTrue(shadowOf(vibrator).isCancelled)
        assertTrue(Fixtures.playing().isEmpty())

        // After a restart the buds drop again; the answered time stays the same and no alert is
        // posted, so the answer outlasts the restart.
        service.destroy()
        Fixtures.startService(BluetoothMonitorService.ACTION_START_MONITORING)
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, budsDevice)
        assertEquals(answeredAt, DeviceStore.answeredOutageAt(app, buds))
        assertFalse(alertPosted(buds))
    }

    @Test
    fun removingTheTaskWhileMonitoringArmsTheWatchdogAndRestartsTheMonitor() {
        Fixtures.save(phone, "Phone")
        val service = Fixtures.startService(BluetoothMonitorService.ACTION_START_MONITORING)
        // A null task intent; with monitoring on, removal is expected to arm one watchdog alarm
        // and request a restart.
        service.get().onTaskRemoved(null)
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
        assertEquals(BluetoothMonitorService.ACTION_START_MONITORING, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun theNotificationsStopActionEndsMonitoring() {
        Fixtures.save(phone, "Phone")
        val service = Fixtures.startService(BluetoothMonitorService.ACTION_START_MONITORING)
        // A second command, startId 2, on the running service.
        service.withIntent(Intent().setAction(BluetoothMonitorService.ACTION_STOP_MONITORING)).startCommand(0, 2)
        assertFalse(DeviceStore.isMonitoring(app))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
        assertNotNull(service.get())
    }
}
