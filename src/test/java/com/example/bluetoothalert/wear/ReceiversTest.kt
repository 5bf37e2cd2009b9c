/*
 * Checks the receivers and watchdog that keep the monitor alive: boot and package-replaced
 * broadcasts, the watchdog alarm, ACL events, the resume prompt, and the refusals after the trial
 * ends. Each test sets the monitoring flag in DeviceStore, sends a broadcast or fires an alarm,
 * idles the looper and then reads the next started service and the alarm shadow. startedMonitor
 * consumes one recorded start per call, so each check sees only starts made since the last one.
 */
package com.example.bluetoothalert.wear

import android.app.AlarmManager
import android.bluetooth.BluetoothDevice
import android.content.Intent
import com.example.bluetoothalert.core.AclConnections
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.MonitorWatchdog
import com.example.bluetoothalert.wear.Fixtures.app
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {

    /**
     * Re-read on each use, so it reflects the current alarm list.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @After
    fun tearDown() = Fixtures.clearProcessState()

    /**
     * Action of the next recorded service start, or null when none is left; reading it removes it.
     */
    private fun startedMonitor() = shadowOf(app).nextStartedService?.action

    @Test
    fun bootRestartsMonitoringBehindTheWatchdogWhenItWasOn() {
        Fixtures.broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Monitoring is off, so boot starts nothing.
        assertNull(startedMonitor())

        DeviceStore.setMonitoring(app, true)
        // Package replacement is handled like boot: with monitoring on, one watchdog alarm is
        // armed and the monitor started.
        Fixtures.broadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(BluetoothMonitorService.ACTION_START_MONITORING, startedMonitor())
    }

    @Test
    fun theResumePromptOpensTheAppAndIsNotRepeatedWithinFifteenMinutes() {
        DeviceStore.setMonitoring(app, true)
        BluetoothMonitorService.notifyResumeNeeded(app)
        // The prompt is the only notification, and its content intent opens MainActivity.
        val prompt = Fixtures.notifications.allNotifications.single()
        val open = shadowOf(prompt.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)

        // Notifications are cleared so that a second prompt would show; calling again straight
        // away posts nothing.
        app.getSystemService(android.app.NotificationManager::class.java).cancelAll()
        BluetoothMonitorService.notifyResumeNeeded(app)
        assertTrue(Fixtures.notifications.allNotifications.isEmpty())
    }

    @Test
    fun theWatchdogAlarmRestartsAMonitorThatStoppedBeating() {
        DeviceStore.setMonitoring(app, true)
        MonitorWatchdog.schedule(app, MonitorWatchdogReceiver::class.java)
        // Firing the single armed alarm with monitoring on restarts the monitor.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        Fixtures.idle()
        assertEquals(BluetoothMonitorService.ACTION_START_MONITORING, startedMonitor())

        // With monitoring off, the alarm fires without a restart and no alarm is left scheduled.
        DeviceStore.setMonitoring(app, false)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        Fixtures.idle()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertNull(startedMonitor())
    }

    @Test
    fun anAclEventIsRecordedAndRevivesTheMonitor() {
        DeviceStore.setMonitoring(app, true)
        // The address extra is lowercase; the record is expected under the uppercase form.
        Fixtures.broadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
            .putExtra("android.bluetooth.device.extra.ADDRESS", "aa:bb:cc:dd:ee:09"))
        assertEquals(true, AclConnections.state("AA:BB:CC:DD:EE:09", 30_000))
        // The system's own broadcast carries the device itself.
        Fixtures.broadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, Fixtures.device("AA:BB:CC:DD:EE:0A", "Watch")))
        // The disconnect is recorded as false, and an ACL event while monitoring is on also starts
        // the monitor.
        assertEquals(false, AclConnections.state("AA:BB:CC:DD:EE:0A", 30_000))
        assertEquals(BluetoothMonitorService.ACTION_START_MONITORING, startedMonitor())
    }

    @Test
    fun afterTheTrialBootAndReviveRefuseAndTheAlarmIsCancelled() {
        DeviceStore.setMonitoring(app, true)
        MonitorWatchdog.schedule(app, MonitorWatchdogReceiver::class.java)
        // With the trial expired after arming the watchdog, boot and power-connected start
        // nothing, the alarm is cancelled and start returns false.
        Fixtures.expireTrial()
        Fixtures.broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(startedMonitor())
        Fixtures.broadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        assertNull(startedMonitor())
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(false, BluetoothMonitorService.start(app))
    }
}
