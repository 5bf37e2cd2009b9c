/*
 * Robolectric tests of the stores kept in SharedPreferences: DeviceStore's device list, link
 * states and answered outages, the License trial window, AppLog's line cap, AclConnections ageing
 * and the MonitorWatchdog heartbeat. Each test works against the Robolectric application context,
 * so preferences are real files. The license test reads and writes License's own preference file
 * and key directly, so renaming either breaks it.
 */
package com.example.bluetoothalert.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun devicesAreReplacedByAddressInAnyCaseAndOtherwiseAppended() {
        DeviceStore.upsert(app, MonitoredDevice("AA:BB:CC:DD:EE:01", "Phone"))
        DeviceStore.upsert(app, MonitoredDevice("AA:BB:CC:DD:EE:02", "Tag", monitoring = false))
        // The lower-case address replaces the first entry in place, so "Work phone" keeps first
        // position rather than being appended.
        DeviceStore.upsert(app, MonitoredDevice("aa:bb:cc:dd:ee:01", "Work phone", alertSound = AlertSound.CUSTOM,
            alertSoundUri = "content://tone/1", checkIntervalSeconds = 300))
        assertEquals(listOf("Work phone", "Tag"), DeviceStore.devices(app).map { it.name })
        // find trims before matching; monitored leaves out the device whose monitoring is off.
        assertEquals("content://tone/1", DeviceStore.find(app, " AA:BB:CC:DD:EE:01")?.alertSoundUri)
        assertEquals(listOf("Work phone"), DeviceStore.monitored(app).map { it.name })

        DeviceStore.remove(app, "aa:bb:cc:dd:ee:02")
        assertNull(DeviceStore.find(app, "AA:BB:CC:DD:EE:02"))
    }

    @Test
    fun linkStatesAndAnsweredOutagesAreKeptPerNormalisedAddress() {
        // No state is stored yet, so null; linkStates shows the key kept in upper case.
        assertNull(DeviceStore.linkState(app, "AA:BB:CC:DD:EE:01"))
        DeviceStore.setLinkState(app, "aa:bb:cc:dd:ee:01", false)
        assertEquals(false, DeviceStore.linkState(app, "AA:BB:CC:DD:EE:01"))
        assertEquals(mapOf("AA:BB:CC:DD:EE:01" to false), DeviceStore.linkStates(app))

        DeviceStore.rememberAnsweredOutage(app, "aa:bb:cc:dd:ee:01", 42)
        assertEquals(42L, DeviceStore.answeredOutageAt(app, "AA:BB:CC:DD:EE:01"))
        DeviceStore.forgetAnsweredOutage(app, "AA:BB:CC:DD:EE:01")
        // A forgotten answered outage reads as 0, whatever case is asked with.
        assertEquals(0L, DeviceStore.answeredOutageAt(app, "aa:bb:cc:dd:ee:01"))
    }

    @Test
    fun theTrialStartsAtTheFirstCheckAndEndsAfterFourteenDays() {
        val prefs = app.getSharedPreferences("license", 0)
        // The first license check stores the trial start at about now.
        assertTrue(License.isLicensed(app))
        val startedAt = prefs.getLong("trial_started_at", 0)
        assertTrue(System.currentTimeMillis() - startedAt < 60_000)

        val day = 24 * 3600_000L
        // 13 days in is still licensed; 14 days and 1 ms is over, and a start one day in the
        // future also counts as unlicensed.
        prefs.edit().putLong("trial_started_at", System.currentTimeMillis() - 13 * day).commit()
        assertTrue(License.isLicensed(app))
        prefs.edit().putLong("trial_started_at", System.currentTimeMillis() - 14 * day - 1).commit()
        assertFalse(License.isLicensed(app))
        prefs.edit().putLong("trial_started_at", System.currentTimeMillis() + day).commit()
        assertFalse(License.isLicensed(app))
    }

    @Test
    fun theLogKeepsOnlyItsNewestLines() {
        repeat(305) { AppLog.log(app, "T", "line $it") }
        val lines = AppLog.read(app).trimEnd().lines()
        assertEquals(300, lines.size)
        assertTrue(lines.first().endsWith("T: line 5"))
        assertTrue(lines.last().endsWith("T: line 304"))
    }

    @Test
    fun aclRecordsAndHeartbeatsGoStaleWithAge() {
        AclConnections.record("aa:bb:cc:dd:ee:01", false)
        // A maximum age of 30 000 ms keeps the fresh record; after a 5 ms sleep a 1 ms limit makes
        // it stale, so null.
        assertEquals(false, AclConnections.state("AA:BB:CC:DD:EE:01", 30_000))
        Thread.sleep(5)
        assertNull(AclConnections.state("AA:BB:CC:DD:EE:01", 1))
        AclConnections.clear()

        // No heartbeat yet means not alive; a fresh beat is alive; forgetting clears it.
        assertFalse(MonitorWatchdog.isAlive(app))
        MonitorWatchdog.beat(app)
        assertTrue(MonitorWatchdog.isAlive(app))
        MonitorWatchdog.forget(app)
        assertFalse(MonitorWatchdog.isAlive(app))
    }
}
