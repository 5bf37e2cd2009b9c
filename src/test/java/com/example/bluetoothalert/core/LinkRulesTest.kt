/*
 * Plain JUnit tests of the pure rules the monitor decides by: LinkTracker's outage and paging
 * timeline, LinkSuspicion's time-out, AlertQueue ordering, MonitoredDevice's address and interval
 * helpers, ProfileBroadcast decoding, DeviceLinkStatus readings and LinkIndicator colours. Most
 * tests pass times explicitly rather than reading a clock, so each threshold is checked on both
 * sides of its exact boundary. LinkProfileHints and AclConnections are process-wide objects, so
 * the reading test writes into them and clears the ACL record when done.
 */
package com.example.bluetoothalert.core

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the monitor's decisions rest on. */
class LinkRulesTest {

    /**
     * Upper-case form; several tests pass a lower-case copy to check that every keyed state
     * normalises.
     */
    private val address = "AA:BB:CC:DD:EE:01"

    @Test
    fun trackerPagesAnArmedOutageAfterTheGraceThenEveryResendUntilAnswered() {
        // An unarmed device's down sample yields NONE and opens no outage, so its start reads 0.
        val tracker = LinkTracker(graceMs = 1_000, resendMs = 120_000)
        assertEquals(LinkEvent.NONE, tracker.observe(address, false, 0, true))
        assertEquals(0L, tracker.outageStartedAt(address))

        // Arming with the lower-case form still arms the upper-case key.
        tracker.markLinked(address.lowercase())
        assertEquals(LinkEvent.NONE, tracker.observe(address, false, 10_000, true))
        // 10 500 is 500 ms into the 1 000 ms grace, so a warning is open but nothing has paged.
        assertTrue(tracker.hasUnraisedWarning(address, 10_500))
        // 11 000 − 10 000 = 1 000 is not below the grace, so it pages, even from a
        // non-authoritative sample.
        assertEquals(LinkEvent.ALERT, tracker.observe(address, false, 11_000, false))
        assertFalse(tracker.hasUnraisedWarning(address, 11_000))
        // 130 999 − 11 000 = 119 999 is short of the 120 000 resend, so this stays silent; 131 000
        // pages again.
        assertEquals(LinkEvent.NONE, tracker.observe(address, false, 130_999, true))
        assertEquals(LinkEvent.ALERT, tracker.observe(address, false, 131_000, true))

        // acknowledge answers with the outage's start; after that even much later down samples
        // stay silent.
        assertEquals(10_000L, tracker.acknowledge(address))
        assertTrue(tracker.hasAnsweredOutage(address))
        assertEquals(LinkEvent.NONE, tracker.observe(address, false, 400_000, true))
    }

    @Test
    fun onlyAnAuthoritativeUpEndsAnOutage() {
        // A zero grace makes the first down sample of an armed device page at once.
        val tracker = LinkTracker(0, 120_000)
        tracker.markLinked(address)
        assertEquals(LinkEvent.ALERT, tracker.observe(address, false, 5, true))
        // A non-authoritative up leaves the outage open, so its start is still 5.
        tracker.observe(address, true, 6, false)
        assertEquals(5L, tracker.outageStartedAt(address))
        tracker.observe(address, true, 7, true)
        assertEquals(0L, tracker.outageStartedAt(address))
        assertEquals(0L, tracker.acknowledge(address))
        // Still armed: the next drop opens a new outage that pages at once.
        assertEquals(LinkEvent.ALERT, tracker.observe(address, false, 8, true))
    }

    /**
     * A restored answered outage is kept by observe's getOrPut, so a down sample long after stays
     * silent and the start stays 42.
     */
    @Test
    fun aRestoredAnsweredOutageStaysSilent() {
        val tracker = LinkTracker(0, 120_000)
        tracker.restoreAnsweredOutage(address, 42)
        tracker.markLinked(address)
        assertEquals(LinkEvent.NONE, tracker.observe(address, false, 1_000_000, true))
        assertEquals(42L, tracker.outageStartedAt(address))
        // reset forgets both the armed set and every outage.
        tracker.reset()
        assertFalse(tracker.wasEverConnected(address))
        assertEquals(0L, tracker.outageStartedAt(address))
    }

    @Test
    fun suspicionKeepsTheFirstTimeUntilConfirmed() {
        val suspicion = LinkSuspicion()
        // The first time, 1 000, is kept despite the later note at 50 000. 60 999 − 1 000 = 59 999
        // is under the 60 000 time-out; 61 000 reaches it.
        suspicion.noteUnconfirmed(address, 1_000)
        suspicion.noteUnconfirmed(address.lowercase(), 50_000)
        assertFalse(suspicion.hasTimedOut(address, 60_999))
        assertTrue(suspicion.hasTimedOut(address, 61_000))
        suspicion.noteConfirmed(address.lowercase())
        assertFalse(suspicion.isUnconfirmed(address))
        assertFalse(suspicion.hasTimedOut(address, 1_000_000))
        // retain with a different address drops this entry, leaving nothing suspected.
        suspicion.noteUnconfirmed(address, 1)
        suspicion.retain(setOf("AA:BB:CC:DD:EE:02"))
        assertFalse(suspicion.hasAny())
    }

    /**
     * The asserts expect a plain add to put the alert first, while keepQueuedPosition updates an
     * alert that is already queued where it sits; isQueued is expected true only for alerts
     * waiting behind the current one.
     */
    @Test
    fun queueShowsTheNewestAlertFirstAndKeepsAQueuedOneInPlace() {
        val queue = AlertQueue()
        queue.add(Alert("A", "a", "1"), false)
        queue.add(Alert("B", "b", "1"), false)
        assertEquals("B", queue.current()?.address)
        assertTrue(queue.isQueued("A"))

        queue.add(Alert("A", "a", "2"), keepQueuedPosition = true)
        assertEquals(listOf("B", "A"), queue.all().map { it.address })
        assertEquals("2", queue.find("a")?.message)

        queue.add(Alert("A", "a", "3"), false)
        assertEquals(listOf("A", "B"), queue.all().map { it.address })
        queue.add(Alert("A", "a", "4"), keepQueuedPosition = true)
        assertEquals("4", queue.current()?.message)

        assertTrue(queue.drop("a"))
        assertFalse(queue.drop("A"))
        assertEquals("B", queue.current()?.address)
        assertFalse(queue.isQueued("B"))
    }

    /**
     * isValidAddress does not trim, so a leading space fails; callers must normalise first.
     * normaliseAddress trims whitespace, newline included, and upper-cases.
     */
    @Test
    fun addressesAreValidatedAsSixHexPairsAndNormalised() {
        assertTrue(MonitoredDevice.isValidAddress("aa:bb:cc:00:11:2F"))
        listOf("AA:BB:CC:DD:EE", "AA-BB-CC-DD-EE-FF", "AA:BB:CC:DD:EE:FG", " AA:BB:CC:DD:EE:FF", "")
            .forEach { assertFalse(it, MonitoredDevice.isValidAddress(it)) }
        assertEquals("AA:BB:CC:00:11:2F", MonitoredDevice.normaliseAddress(" aa:bb:cc:00:11:2f\n"))
        // A blank name makes the label fall back to the address.
        assertEquals("AA:BB", MonitoredDevice("AA:BB", " ").label)
    }

    @Test
    fun intervalsSnapToTheNearestStepAndCustomSoundNeedsATone() {
        // 70 is 10 from 60 and 50 from 120, so it snaps to 60; 0 and 100 000 fall to the first and
        // last steps.
        assertEquals(60, MonitoredDevice.nearestCheckIntervalStep(70))
        assertEquals(MonitoredDevice.CHECK_INTERVAL_STEPS.first(), MonitoredDevice.nearestCheckIntervalStep(0))
        assertEquals(MonitoredDevice.CHECK_INTERVAL_STEPS.last(), MonitoredDevice.nearestCheckIntervalStep(100_000))
        // A custom sound with a blank tone falls back to the alarm; other sounds pass through even
        // with no tone.
        assertEquals(AlertSound.ALARM, MonitoredDevice.playableSound(AlertSound.CUSTOM, " "))
        assertEquals(AlertSound.CUSTOM, MonitoredDevice.playableSound(AlertSound.CUSTOM, "content://tone/1"))
        assertEquals(AlertSound.RINGTONE, MonitoredDevice.playableSound(AlertSound.RINGTONE, null))
    }

    @Test
    fun profileExtrasDecodeByTheFirstOneGiven() {
        val up = BluetoothProfile.STATE_CONNECTED
        val down = BluetoothProfile.STATE_DISCONNECTED
        // The first non-null extra decides even when later ones disagree: adapter state up wins
        // over connection state down.
        assertEquals(true, ProfileBroadcast.connectedFromExtras(null, up, down))
        assertEquals(false, ProfileBroadcast.connectedFromExtras(down, up, null))
        // A connecting state given first yields null, although the later extras say up.
        assertNull(ProfileBroadcast.connectedFromExtras(BluetoothProfile.STATE_CONNECTING, up, up))
        assertNull(ProfileBroadcast.connectedFromExtras(null, null, null))

        // Matching ignores case; a service id outside the table gives null.
        assertEquals(BluetoothProfile.A2DP, ProfileBroadcast.profileOf("0000110B-0000-1000-8000-00805F9B34FB"))
        assertEquals(BluetoothProfile.HEADSET, ProfileBroadcast.profileOf("0000111e-0000-1000-8000-00805f9b34fb"))
        assertNull(ProfileBroadcast.profileOf("0000180f-0000-1000-8000-00805f9b34fb"))
        assertNull(ProfileBroadcast.profileOf(null))
        assertEquals(BluetoothProfile.A2DP, ProfileBroadcast.profileForAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED))
        // Only the headset and A2DP connection actions map to a profile; any other action gives
        // null.
        assertNull(ProfileBroadcast.profileForAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED"))
    }

    /**
     * The asserts expect an up reading to be fresh only once LinkProfileHints has seen the device
     * on A2DP and only when asked for that device alone, and a recorded ACL down to make the
     * reading both fresh and authoritative.
     */
    @Test
    fun aReadingIsFreshOnlyFromWhatTheSystemSaysNow() {
        val device = MonitoredDevice("AA:BB:CC:DD:EE:77", "Buds")
        val now = System.currentTimeMillis()
        val poll = DeviceLinkStatus.Poll(setOf(BluetoothProfile.A2DP), emptySet(), setOf(BluetoothProfile.GATT), now)
        fun read(onlyDevice: Boolean, p: DeviceLinkStatus.Poll = poll) = DeviceLinkStatus.read(device, p, true, onlyDevice)
            .let { Triple(it.status, it.fresh, it.authoritative) }

        assertEquals(Triple(LinkStatus.CONNECTED, false, false), read(onlyDevice = true))
        assertTrue(DeviceLinkStatus.lacksSupport(device.address, poll, now))
        // Learned under the lower-case form; LinkProfileHints normalises, so the upper-case device
        // matches.
        LinkProfileHints.learn("aa:bb:cc:dd:ee:77", setOf(BluetoothProfile.A2DP))
        assertEquals(Triple(LinkStatus.CONNECTED, true, false), read(onlyDevice = true))
        assertEquals(Triple(LinkStatus.CONNECTED, false, false), read(onlyDevice = false))
        assertFalse(DeviceLinkStatus.lacksSupport(device.address, DeviceLinkStatus.Poll(emptySet(), emptySet(), setOf(BluetoothProfile.A2DP), now), now))
        // The asserts expect lacksSupport to hold at now and no longer 120 000 ms later.
        assertFalse(DeviceLinkStatus.lacksSupport(device.address, poll, now + 120_000))

        AclConnections.record(device.address, false)
        assertEquals(Triple(LinkStatus.DISCONNECTED, true, true), read(onlyDevice = true))
        val named = DeviceLinkStatus.Poll(emptySet(), setOf(device.address), emptySet(), now)
        assertEquals(Triple(LinkStatus.CONNECTED, true, true), read(onlyDevice = false, p = named))
        AclConnections.clear()
    }

    /**
     * Red only for a watched link that is down; the same down link unwatched shows amber.
     */
    @Test
    fun lampIsRedOnlyForAWatchedLinkThatIsDown() {
        assertEquals(LinkIndicator.GREEN, LinkIndicator.resolve(LinkStatus.CONNECTED, true))
        assertEquals(LinkIndicator.RED, LinkIndicator.resolve(LinkStatus.DISCONNECTED, true))
        assertEquals(LinkIndicator.AMBER, LinkIndicator.resolve(LinkStatus.DISCONNECTED, false))
    }
}
