/*
 * Exercises the watch's main screen. It covers the device list with its lamp, status and signal
 * text, the monitor start and stop button, the per-row watch and settings buttons, the test-alert
 * and log buttons, and the refusals after the trial ends. Each test seeds DeviceStore and the
 * Bluetooth shadows through Fixtures, launches MainActivity fully and clicks views. It then checks
 * started or stopped services, toasts, alarms and view contents. Where a test goes on to run
 * BluetoothMonitorService, it builds the service from the intent the activity started, so the
 * request and its handling are checked together.
 */
package com.example.bluetoothalert.wear

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.example.bluetoothalert.core.AppLog
import com.example.bluetoothalert.core.BleRssiCache
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.MonitorWatchdog
import com.example.bluetoothalert.wear.Fixtures.app
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Three addresses that differ only in the last byte; each test saves the ones it needs.
     */
    private val phone = "AA:BB:CC:DD:EE:01"
    private val watch = "AA:BB:CC:DD:EE:02"
    private val buds = "AA:BB:CC:DD:EE:03"

    @After
    fun tearDown() = Fixtures.clearProcessState()

    /**
     * setup() drives the activity through resume, so the list is built when launch returns.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Children of the device container in display order; with nothing saved it holds a single hint
     * TextView instead of rows.
     */
    private fun MainActivity.rows(): List<View> {
        val container = findViewById<LinearLayout>(R.id.deviceContainer)
        return (0 until container.childCount).map { container.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The indicator's background is expected to be a ColorDrawable, whose colour is compared with
     * the lamp colour resources.
     */
    private fun View.lamp() = (findViewById<View>(R.id.viewIndicator).background as ColorDrawable).color

    @Test
    fun startListsSavedDevicesWithLinkLampAndSignal() {
        // Confirms Robolectric created the app's own WearApplication as the Application.
        assertTrue(app is WearApplication)
        // Before anything is saved, the list is one hint view reading no_devices_hint.
        assertEquals(app.getString(R.string.no_devices_hint), launch().rows().single().let { (it as TextView).text })

        Fixtures.bluetoothOn()
        Fixtures.save(phone, "Phone", linked = true)
        Fixtures.save(watch, "Tag", linked = false)
        // An empty name and watching off: this row is expected to show its address as the name and
        // the warn lamp.
        Fixtures.save(buds, "", monitoring = false)
        // The cache scans for the phone only, so the scanner shadow holds exactly one callback,
        // which is fed a result with RSSI -58.
        BleRssiCache.start(app, setOf(phone))
        val scanner = app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner
        shadowOf(scanner).scanCallbacks.single()
            .onScanResult(0, ScanResult(Fixtures.device(phone, "Phone"), null, -58, 0))

        val rows = launch().rows()
        // Rows follow save order, and the nameless device falls back to its address.
        assertEquals(listOf("Phone", "Tag", buds), rows.map { it.text(R.id.txtDeviceName) })
        assertEquals(app.getString(R.string.link_status_connected), rows[0].text(R.id.txtDeviceStatus))
        assertEquals(app.getString(R.string.link_status_disconnected), rows[1].text(R.id.txtDeviceStatus))
        // One lamp per row: a link state of true gives lamp_ok, false gives lamp_lost, and the
        // unwatched device with no link state gives lamp_warn.
        assertEquals(
            listOf(R.color.lamp_ok, R.color.lamp_lost, R.color.lamp_warn).map { ContextCompat.getColor(app, it) },
            rows.map { it.lamp() },
        )
        // Only the phone has a cached reading, so it shows rssi_value with -58 and the tag shows
        // rssi_unknown.
        assertEquals(app.getString(R.string.rssi_value, -58), rows[0].text(R.id.txtRssi))
        assertEquals(app.getString(R.string.rssi_unknown), rows[1].text(R.id.txtRssi))
    }

    @Test
    fun startButtonAsksForPermissionsThenRunsTheMonitorInTheForeground() {
        Fixtures.save(phone, "Phone")
        val activity = launch()
        // With no permissions granted yet, the click requests them and starts no service.
        activity.findViewById<View>(R.id.btnMonitor).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.BLUETOOTH_CONNECT in request.requestedPermissions)
        assertNull(shadowOf(app).nextStartedService)

        // Permissions are granted in the shadow before the result arrives, so any re-check by the
        // activity agrees with the result.
        Fixtures.bluetoothOn()
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        // nextStartedService removes the start it returns, so later calls do not see it again.
        val start = shadowOf(app).nextStartedService
        assertEquals(BluetoothMonitorService.ACTION_START_ALL_MONITORING, start.action)

        // Building the service from the activity's own intent means it handles exactly the action
        // the button produced.
        val service = Robolectric.buildService(BluetoothMonitorService::class.java, start).create().startCommand(0, 1)
        // Idles the looper so work the service posted while starting runs before the checks.
        Fixtures.idle()
        assertTrue(DeviceStore.isMonitoring(app))
        val notification = shadowOf(service.get()).lastForegroundNotification
        // With one watched device, the foreground notification and the status line both use the
        // plural for count 1.
        assertEquals(app.resources.getQuantityString(R.plurals.monitoring_notification_text, 1, 1),
            shadowOf(notification).contentText)
        assertEquals(app.resources.getQuantityString(R.plurals.status_monitoring, 1, 1), activity.window.decorView.text(R.id.txtStatus))
        service.destroy()
    }

    @Test
    fun stopButtonTurnsMonitoringOffCancelsTheWatchdogAndStopsTheService() {
        Fixtures.save(phone, "Phone")
        // Monitoring is on and a watchdog alarm is armed, so the stop button must undo both.
        DeviceStore.setMonitoring(app, true)
        MonitorWatchdog.schedule(app, MonitorWatchdogReceiver::class.java)
        val activity = launch()
        // While monitoring, the button offers stop_monitoring.
        assertEquals(app.getString(R.string.stop_monitoring), activity.window.decorView.text(R.id.btnMonitor))

        activity.findViewById<View>(R.id.btnMonitor).performClick()
        assertFalse(DeviceStore.isMonitoring(app))
        // Stopping is expected to cancel the watchdog alarm armed above.
        assertTrue(shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.isEmpty())
        assertEquals(BluetoothMonitorService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(app.getString(R.string.start_monitoring), activity.window.decorView.text(R.id.btnMonitor))
    }

    @Test
    fun rowButtonsWatchOrUnwatchADeviceAndOpenItsSettings() {
        Fixtures.save(phone, "Phone")
        val activity = launch()
        // The row's toggle turns watching off for that device only.
        activity.rows().single().findViewById<View>(R.id.btnMonitorDevice).performClick()
        assertFalse(DeviceStore.find(app, phone)!!.monitoring)
        // The row is fetched again after the toggle to read the button it shows now.
        val row = activity.rows().single()
        assertEquals(app.getString(R.string.monitor_start), row.text(R.id.btnMonitorDevice))

        row.findViewById<View>(R.id.btnOpenSettings).performClick()
        // Settings are opened with the row's address as EXTRA_ADDRESS, the extra
        // DeviceSettingsActivity reads.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(DeviceSettingsActivity::class.java.name, settings.component?.className)
        assertEquals(phone, settings.getStringExtra(DeviceSettingsActivity.EXTRA_ADDRESS))
        activity.findViewById<View>(R.id.btnAdd).performClick()
        assertEquals(AddDeviceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun testButtonPagesEverySavedDeviceAndTheLastAnswerReleasesTheService() {
        val activity = launch()
        // With nothing saved, the test button only toasts and starts no service.
        activity.findViewById<View>(R.id.btnTest).performClick()
        assertEquals(app.getString(R.string.add_device_first), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)

        Fixtures.save(phone, "Phone")
        // The tag is unwatched, yet it is still expected to be paged: the test alert covers every
        // saved device.
        Fixtures.save(watch, "Tag", monitoring = false)
        activity.findViewById<View>(R.id.btnTest).performClick()
        val test = shadowOf(app).nextStartedService
        assertEquals(BluetoothMonitorService.ACTION_TEST_ALERT, test.action)
        // Running the test action posts one alert notification per device, under the id
        // notificationIdFor gives its address.
        Robolectric.buildService(BluetoothMonitorService::class.java, test).create().startCommand(0, 1)
        listOf(phone, watch).forEach {
            assertNotNull(Fixtures.notifications.getNotification(BluetoothMonitorService.notificationIdFor(it)))
        }

        // Answering one of two alerts leaves the service running.
        BluetoothMonitorService.clearAlert(app, phone)
        assertNull(shadowOf(app).nextStoppedService)
        // Clearing the last alert stops the service and leaves no alarm-category notification.
        BluetoothMonitorService.clearAlert(app, watch)
        assertEquals(BluetoothMonitorService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(Fixtures.notifications.allNotifications.none { it.category == "alarm" })
    }

    @Test
    fun logsButtonShowsWhatTheAppLogged() {
        // Two entries under one tag; the dialog is expected to show them as "tag: message" lines,
        // the first ended by a newline.
        AppLog.log(app, "Test", "first line")
        AppLog.log(app, "Test", "second line")
        launch().findViewById<View>(R.id.btnLogs).performClick()
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // The dialog text is the assertion message, so a failure prints what was shown.
        assertTrue(message, message.contains("Test: first line\n") && message.contains("Test: second line"))
    }

    @Test
    fun afterTheTrialStartAndTestAlertAreRefused() {
        Fixtures.bluetoothOn()
        Fixtures.save(phone, "Phone")
        // The trial is expired after saving, so only the licence check stands between the buttons
        // and the monitor.
        Fixtures.expireTrial()
        val activity = launch()
        activity.findViewById<View>(R.id.btnMonitor).performClick()
        assertEquals(app.getString(R.string.license_over), ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.btnTest).performClick()
        // The test button is refused too: no service start is recorded and monitoring stays off.
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(DeviceStore.isMonitoring(app))
    }
}
