package com.example.bluetoothalert.wear

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.os.HandlerCompat
import com.example.bluetoothalert.core.AclConnections
import com.example.bluetoothalert.core.Alert
import com.example.bluetoothalert.core.AlertQueue
import com.example.bluetoothalert.core.AlertReaction
import com.example.bluetoothalert.core.AppLog
import com.example.bluetoothalert.core.BleRssiCache
import com.example.bluetoothalert.core.BluetoothAccess
import com.example.bluetoothalert.core.BluetoothLinks
import com.example.bluetoothalert.core.DeviceLinkStatus
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.License
import com.example.bluetoothalert.core.LinkEvent
import com.example.bluetoothalert.core.LinkIndicator
import com.example.bluetoothalert.core.LinkProber
import com.example.bluetoothalert.core.LinkProfileHints
import com.example.bluetoothalert.core.LinkSearch
import com.example.bluetoothalert.core.LinkStatus
import com.example.bluetoothalert.core.LinkSuspicion
import com.example.bluetoothalert.core.LinkTracker
import com.example.bluetoothalert.core.MonitorWatchdog
import com.example.bluetoothalert.core.MonitoredDevice
import com.example.bluetoothalert.core.ProfileBroadcast
import java.util.Collections

/**
 * Watches the watch's bonded Bluetooth devices from a foreground service, polling on a
 * per-device "check interval" and alerting when a monitored link is lost.
 */
class BluetoothMonitorService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var isMonitoring = false
    private lateinit var notificationManager: NotificationManager
    private var bluetoothAdapter: BluetoothAdapter? = null
    // When we measured the link at each address. A device is only polled once its own interval has elapsed.
    private val lastCheckedAt = mutableMapOf<String, Long>()

    // When a link first dropped per address that hasn't come back yet, for the Searching signal.
    private val searchStartAt = mutableMapOf<String, Long>()

    // When each device was last probed over BLE, so probes are spaced out.
    private val lastProbeAt = mutableMapOf<String, Long>()

    // Consecutive polls that found no supported profile for each device.
    private val unsupportedStreak = mutableMapOf<String, Int>()

    // Devices whose up-reading went stale and is being confirmed.
    private val suspicion = LinkSuspicion()

    // When each device was last confirmed up.
    private val confirmedUpAt = mutableMapOf<String, Long>()

    // Monitored count last shown in the monitor notification, so it is only refreshed when the count changes.
    private var lastMonitoredCount = -1

    // Tracks which links have been up and which have paged once per outage.
    private val tracker = LinkTracker(0L, RESEND_ALERT_MS)

    private var receiver: BroadcastReceiver? = null

    /** Whether the device is still inside its search window; an expired search is forgotten. */
    private fun isSearching(address: String, now: Long): Boolean {
        val key = MonitoredDevice.normaliseAddress(address)
        val startedAt = searchStartAt[key] ?: return false
        if (!LinkSearch.isActive(startedAt, now)) {
            searchStartAt.remove(key)
            return false
        }
        return true
    }

    /** Probes a bonded, searching or unconfirmed device over BLE, at most once every 30 seconds. */
    private fun maybeProbeBle(device: MonitoredDevice, now: Long) {
        val key = MonitoredDevice.normaliseAddress(device.address)
        // Probes only run while the device is searching or its up-reading is unconfirmed. Every
        // other device is left alone.
        if (!isSearching(key, now) && !suspicion.isUnconfirmed(key)) return
        // Probes are at least 30 s apart per device. A device never probed counts from 0, so its
        // first probe is allowed at once. A probe 20 s ago means skip.
        if (now - (lastProbeAt[key] ?: 0L) < 30_000L) return
        if (!hasConnectPermission()) return
        if (!isAdapterOn()) return
        if (!BluetoothLinks.isBonded(this, key)) return
        lastProbeAt[key] = now
        // The result is posted to the main-looper handler, so onBleProbeResult and the maps it
        // touches only run on the main thread.
        LinkProber.probeBle(this, key) { address, reachable ->
            handler.post { onBleProbeResult(address, reachable) }
        }
    }

    private fun onBleProbeResult(address: String, reachable: Boolean) {
        // A probe can only confirm a link is up. An unanswered probe changes nothing, and the
        // suspicion timeout in checkAllDevices marks the link down instead.
        if (!reachable) return
        val device = DeviceStore.find(this, address) ?: return
        // A BLE answer shows the device is reachable over GATT.
        LinkProfileHints.learn(address, setOf(BluetoothProfile.GATT))
        // Non-authoritative, so an open outage alert is not cleared by this reading alone.
        storeReading(device, true, false, System.currentTimeMillis())
    }

    private fun startWatching() {
        AppLog.log(this, TAG, "Monitoring started")
        // The foreground notification goes up first. A resume prompt left from an earlier refused
        // restart is then cancelled, since monitoring is back.
        startForeground(NOTIFICATION_ID_MONITOR, buildMonitorNotification())
        notificationManager.cancel(NOTIFICATION_ID_RESUME)
        notifyLinkChanged()
        startMonitoring()
    }

    private fun releaseIfIdle(startId: Int) {
        if (DeviceStore.isMonitoring(this)) {
            return
        }
        // An outstanding alert keeps the service alive even when monitoring is off, so its sound
        // and vibration are not cut off.
        if (outstanding.current() != null) {
            return
        }
        AppLog.log(this, TAG, "Monitor idle, stopping the service")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelfResult(startId)
    }

    private fun buildMonitorNotification(): Notification {
        val monitored = DeviceStore.monitored(this).size
        val stopIntent = PendingIntent.getService(
            this,
            REQUEST_STOP,
            Intent(this, BluetoothMonitorService::class.java).setAction(ACTION_STOP_MONITORING),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_MONITOR)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(getString(R.string.monitoring_notification_title))
            .setContentText(
                when {
                    !hasConnectPermission() -> getString(R.string.permission_required)
                    !isAdapterOn() -> getString(R.string.bluetooth_off)
                    else -> resources.getQuantityString(
                        R.plurals.monitoring_notification_text, monitored, monitored,
                    )
                }
            )
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setGroup(GROUP_MONITOR)
            .setGroupSummary(true)
            .addAction(0, getString(R.string.stop_monitoring), stopIntent)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val bluetoothManager = getSystemService(BluetoothManager::class.java)
        bluetoothAdapter = bluetoothManager?.adapter
        createNotificationChannels()
        runningTracker = tracker
        testAlertAddresses.addAll(DeviceStore.testAlerts(this))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_MONITORING -> {
                startWatching()
                return START_STICKY
            }
            ACTION_START_ALL_MONITORING -> {
                // Persist that monitoring is on, then start watching.
                DeviceStore.setMonitoring(this, true)
                startWatching()
                return START_STICKY
            }
            ACTION_STOP_MONITORING -> {
                AppLog.log(this, TAG, "Monitoring stopped by user")
                DeviceStore.setMonitoring(this, false)
                MonitorWatchdog.cancel(this, MonitorWatchdogReceiver::class.java)
                MonitorWatchdog.forget(this)
                cleanup()
                stopSelfResult(startId)
                return START_STICKY
            }
            ACTION_TEST_ALERT -> {
                AppLog.log(this, TAG, "TEST_ALERT intent received")
                // startForegroundService requires our own notification to be shown promptly.
                startForeground(NOTIFICATION_ID_MONITOR, buildMonitorNotification())
                raiseTestAlerts(intent?.getStringExtra(EXTRA_DEVICE_ADDRESS))
                releaseIfIdle(startId)
                return START_STICKY
            }
            ACTION_ANSWER_ALERT -> {
                clearAlert(this, intent?.getStringExtra(EXTRA_DEVICE_ADDRESS))
                releaseIfIdle(startId)
                return START_STICKY
            }
        }
        // An intent with no known action, such as a sticky restart with a null intent, resumes
        // watching only if monitoring was left on.
        if (DeviceStore.isMonitoring(this)) {
            startWatching()
        }
        return START_STICKY
    }

    private fun startMonitoring() {
        // Repeated start intents reach here many times. Only the first one resets state and
        // registers the receiver.
        if (isMonitoring) return
        isMonitoring = true
        // Reset so the first scan reads real link state, not whatever was cached before the service was (re)started.
        lastCheckedAt.clear()
        tracker.reset()
        suspicion.clearAll()
        confirmedUpAt.clear()
        // Seeding runs after tracker.reset, so devices stored as linked start armed and are not
        // wiped by the reset.
        seedArmedDevices()
        // Anything not already connected is "searching" from the moment monitoring starts.
        val now = System.currentTimeMillis()
        for (device in DeviceStore.devices(this)) {
            // A null state counts as not connected, so unknown devices also start searching.
            if (DeviceStore.linkState(this, device.address) != true) {
                searchStartAt[MonitoredDevice.normaliseAddress(device.address)] = now
            }
        }
        // Begin listening for BLE ads from the monitored devices so signal strength is ready whenever we're asked.
        BleRssiCache.start(this, DeviceStore.monitored(this).map { it.address }.toSet())
        // A still-open answered outage keeps its acknowledged status after restart.
        for (device in DeviceStore.devices(this)) {
            val answeredAt = DeviceStore.answeredOutageAt(this, device.address)
            if (answeredAt > 0) {
                tracker.restoreAnsweredOutage(device.address, answeredAt)
            }
        }
        MonitorWatchdog.beat(this)
        registerLinkReceiver()
        // A delay of 0 runs the first pass immediately instead of waiting a tick.
        scheduleNextCheck(0)
    }

    private fun seedArmedDevices() {
        if (!isAdapterOn()) return
        val monitored = DeviceStore.monitored(this).map { 
            MonitoredDevice.normaliseAddress(it.address) 
        }.toSet()
        for ((address, connected) in DeviceStore.linkStates(this)) {
            if (connected && MonitoredDevice.normaliseAddress(address) in monitored) {
                tracker.markLinked(address)
            }
        }
    }

    private fun registerLinkReceiver() {
        // Registering again would deliver each broadcast twice. cleanup nulls this field, so the
        // next start can register afresh.
        if (receiver != null) return
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent == null) return
                when (intent.action) {
                    BluetoothAdapter.ACTION_STATE_CHANGED -> {
                        // ERROR as the default matches no branch. Transitional states only refresh
                        // the notification.
                        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                            // Recorded ACL states can't be trusted once the radio goes off.
                            BluetoothAdapter.STATE_OFF -> {
                                resetLinkState()
                            }
                            // Start clean when the radio comes back and re-seed the devices stored as linked.
                            BluetoothAdapter.STATE_ON -> {
                                resetLinkState()
                                seedArmedDevices()
                            }
                        }
                        // The monitor notification text shows whether Bluetooth is off.
                        updateMonitorNotification()
                    }
                    BluetoothDevice.ACTION_ACL_CONNECTED -> onAclStateChanged(intent)
                    BluetoothDevice.ACTION_ACL_DISCONNECTED -> onAclStateChanged(intent)
                    BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED -> onProfileStateChanged(intent)
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        // From Android 13 a runtime receiver must declare whether it is exported. These system
        // broadcasts reach a non-exported receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(receiver, filter)
        }
    }

    private fun onProfileStateChanged(intent: Intent) {
        val address = addressOf(intent) ?: return
        val device = DeviceStore.find(this, address) ?: return
        val connected = ProfileBroadcast.connectedFromExtras(
            extraOrNull(intent, BluetoothProfile.EXTRA_STATE),
            extraOrNull(intent, BluetoothAdapter.EXTRA_STATE),
            extraOrNull(intent, BluetoothAdapter.EXTRA_CONNECTION_STATE),
        ) ?: return
        // Note which profile came up so a later refresh doesn't treat a known BLE path as unsupported.
        val profile = ProfileBroadcast.profileOf(intent.getStringExtra(EXTRA_UUID_KEY))
            ?: ProfileBroadcast.profileForAction(intent.action)
        observeLink(device, connected, profile)
    }

    /**
     * The presence check tells "no extra" apart from an extra whose value is 0.
     */
    private fun extraOrNull(intent: Intent, name: String): Int? =
        if (intent.hasExtra(name)) intent.getIntExtra(name, 0) else null

    private fun resetLinkState() {
        // Forget every recorded ACL state.
        AclConnections.clear()
    }

    private fun onAclStateChanged(intent: Intent) {
        val address = addressOf(intent) ?: return
        val connected = intent.action == BluetoothDevice.ACTION_ACL_CONNECTED
        // The ACL state is recorded for any address, saved or not, so the no-permission fallback
        // can use it later.
        AclConnections.record(address, connected)
        val device = DeviceStore.find(this, address) ?: return
        observeLink(device, connected)
    }

    private fun observeLink(device: MonitoredDevice, connected: Boolean, profile: Int? = null) {
        AclConnections.record(device.address, connected)
        // A live broadcast ends any pending suspicion for this device.
        suspicion.noteConfirmed(device.address)
        if (connected) {
            confirmedUpAt[MonitoredDevice.normaliseAddress(device.address)] = System.currentTimeMillis()
            // Remember which profile came up so later refreshes don't treat reachable BLE links as unsupported.
            if (profile != null) {
                LinkProfileHints.learn(device.address, setOf(profile))
            }
            // A returned link clears the fact the alert was answered.
            DeviceStore.forgetAnsweredOutage(this, device.address)
            markLinked(device)
        }
        val previous = DeviceStore.linkState(this, device.address)
        if (previous != connected) {
            val label = if (connected) "up" else "down"
            AppLog.log(this, TAG, "Link $label for ${device.label} (${device.address})")
            DeviceStore.setLinkState(this, device.address, connected)
            notifyLinkChanged()
        }
        applySample(device, connected)
    }

    private fun markLinked(device: MonitoredDevice) {
        tracker.markLinked(device.address)
    }

    /** Reads the device address off a Bluetooth broadcast. */
    private fun addressOf(intent: Intent): String? {
        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        }
        // A device extra whose address is null yields null. The string extra is not consulted in
        // that case.
        device?.let { return it.address }
        // The string address is only accepted if it passes address validation.
        val extra = intent.getStringExtra(EXTRA_ADDRESS_KEY) ?: return null
        if (!MonitoredDevice.isValidAddress(extra)) return null
        return extra
    }

    /** Queues the next poll pass after [delayMs], replacing any pending one. */
    private fun scheduleNextCheck(delayMs: Long) {
        // Only the previous poller is dropped; BLE probe results queued by maybeProbeBle stay.
        // At most one poller is ever waiting.
        handler.removeCallbacksAndMessages(POLL_TOKEN)
        if (!isMonitoring) return

        val poller = object : Runnable {
            override fun run() {
                if (!isMonitoring) return
                // Drops alerts that belong to devices no longer watched.
                syncWithWatchList()
                checkAllDevices()
                MonitorWatchdog.beat(this@BluetoothMonitorService)
                // The poller reschedules itself only after a full pass, so passes never overlap.
                // Clearing isMonitoring ends the chain at the next run.
                scheduleNextCheck(nextCheckDelayMs())
            }
        }
        HandlerCompat.postDelayed(handler, poller, POLL_TOKEN, delayMs)
    }

    /**
     * Re-reads the saved list each pass, clearing alerts of devices that are no longer
     * watched and refreshing the monitor notification when the watched count changes.
     */
    private fun syncWithWatchList() {
        val watched = DeviceStore.monitored(this)
            .map { MonitoredDevice.normaliseAddress(it.address) }
            .toSet()
        val everWatched = DeviceStore.devices(this)
            .map { MonitoredDevice.normaliseAddress(it.address) }
            .toSet()
        // A test alert may point at a saved device that isn't on the alert list.
        for (alert in outstanding.all()) {
            // An alert is kept while its device is watched. An unwatched device's alert is kept
            // only if it is a test alert for a device still saved. All others are cleared.
            if (alert.address !in watched && (alert.address !in everWatched || alert.address !in testAlertAddresses)) {
                clearAlertFor(alert.address)
            }
        }
        // Keep the monitor notification's count in step with the list.
        if (watched.size != lastMonitoredCount) {
            lastMonitoredCount = watched.size
            updateMonitorNotification()
        }
    }

    /** Clears this device's alert: notification, sound, test flag, queue entry and shared vibration. */
    private fun clearAlertFor(address: String) {
        val pending = isQueued(address) || hasActiveAlertNotification(this, address)
        if (pending) {
            AppLog.log(this, TAG, "Alert cleared for $address (link restored or auto)")
        }
        clearAlertNotification(address)
        AlertReaction.stopSound(this, address)
        if (testAlertAddresses.remove(MonitoredDevice.normaliseAddress(address))) {
            DeviceStore.setTestAlerts(this, testAlertAddresses.toSet())
        }
        val removed = dropOutstandingAlert(address)
        if (removed) {
            alertScreenListener?.invoke()
        }
        refreshSharedReactions(this)
    }

    // Delay until the next device is due, shortened while a warning, search or suspicion is pending.
    private fun nextCheckDelayMs(): Long {
        val monitored = DeviceStore.monitored(this)
        if (monitored.isEmpty()) return IDLE_TICK_MS

        val now = System.currentTimeMillis()
        var delay = Long.MAX_VALUE
        for (device in monitored) {
            val untilDue = when {
                // A pending warning is checked every tick so it is raised on time
                tracker.hasUnraisedWarning(device.address, now) -> GRACE_TICK_MS
                // Otherwise this device is "due" after its own interval
                else -> {
                    val last = lastCheckedAt[device.address] ?: 0L
                    (last + device.checkIntervalSeconds * 1000L - now).coerceAtLeast(0)
                }
            }
            delay = minOf(delay, untilDue)
        }
        val all = DeviceStore.devices(this)
        if (all.any { isSearching(it.address, now) }) delay = minOf(delay, IDLE_TICK_MS)
        // An unconfirmed link is rechecked every tick until it is confirmed or times out.
        if (suspicion.hasAny()) delay = minOf(delay, IDLE_TICK_MS)
        // The clamp caps the wait at 30 s even when every interval is longer. A 60 s device
        // checked 10 s ago gives 50_000 ms, which is cut to 30_000 ms.
        return delay.coerceIn(0, MAX_TICK_MS)
    }

    private fun checkAllDevices() {
        val all = DeviceStore.devices(this)
        if (all.isEmpty()) return

        // Listen for this tick's ads first, so the readings below are as fresh as possible.
        BleRssiCache.start(this, all.map { it.address }.toSet())

        val now = System.currentTimeMillis()

        // Forgets the state of devices no longer in the list, or the maps slowly grow with every device ever added then removed.
        val known = all.map { MonitoredDevice.normaliseAddress(it.address) }.toSet()
        // lastCheckedAt is keyed by the raw address, so these normalised-key prunes do not cover
        // it.
        searchStartAt.keys.retainAll(known)
        lastProbeAt.keys.retainAll(known)
        unsupportedStreak.keys.retainAll(known)
        suspicion.retain(known)
        confirmedUpAt.keys.retainAll(known)

        // Only poll devices that are searching, unconfirmed, holding a pending warning, or due by their own interval.
        val due = all.filter {
            isSearching(it.address, now) ||
                suspicion.isUnconfirmed(it.address) ||
                tracker.hasUnraisedWarning(it.address, now) ||
                now - (lastCheckedAt[it.address] ?: 0L) >= it.checkIntervalSeconds * 1000L
        }
        if (due.isEmpty()) return
        for (device in due) {
            // The stamp is set before the reading is taken. A pass that gets no reading, such as
            // one with no permission and no recent ACL broadcast, still waits the full interval
            // for that device.
            lastCheckedAt[device.address] = now
        }
        if (!hasConnectPermission()) {
            // Without BLUETOOTH_CONNECT we can't poll profiles, so fall back to recent ACL broadcasts. No recent broadcast means no reading.
            for (device in due) {
                // A null state, meaning no broadcast newer than 30 s, skips the device for this
                // pass.
                val connected = AclConnections.state(device.address, SIGNAL_MAX_AGE_MS) ?: continue
                storeReading(device, connected, authoritative = true, now = now)
            }
            return
        }
        // One shared poll; profiles it reports up are learned for the saved devices it names.
        val poll = DeviceLinkStatus.sharedPoll(this)
        if (poll.profilesUp.isNotEmpty()) {
            val monitored = all.map { MonitoredDevice.normaliseAddress(it.address) }.toSet()
            poll.named.forEach { address ->
                if (address in monitored) LinkProfileHints.learn(address, poll.profilesUp)
            }
        }
        // Read each due device against the shared poll.
        for (device in due) {
            val reading = DeviceLinkStatus.read(
                device,
                poll,
                DeviceStore.linkState(this, device.address),
                all.size == 1,
            )
            if (reading.status != LinkStatus.CONNECTED) {
                maybeProbeBle(device, now)
            }

            // A fresh reading is stored and ends this device's handling. The suspicion, outage and
            // unsupported checks below only ever see stale readings.
            if (reading.fresh) {
                storeReading(device, reading.status.isLinkUp, reading.authoritative, now)
                continue
            }
            val key = MonitoredDevice.normaliseAddress(device.address)
            // A stale up-reading on a link that was confirmed up is suspect until a probe confirms it or it times out.
            val profileBacked = reading.status.isLinkUp &&
                device.monitoring &&
                key !in testAlertAddresses &&
                tracker.wasEverConnected(device.address) &&
                key in confirmedUpAt
            if (profileBacked) {
                suspicion.noteUnconfirmed(key, now)
                maybeProbeBle(device, now)
                // A timed-out suspicion is cleared before the down reading is stored, so the
                // device does not stay unconfirmed after being marked down.
                if (suspicion.hasTimedOut(key, now)) {
                    suspicion.noteConfirmed(key)
                    storeReading(device, connected = false, authoritative = false, now = now)
                }
            } else {
                suspicion.noteConfirmed(key)
            }
            // An open, unanswered outage keeps advancing on a stale reading.
            val openOutageAt = tracker.outageStartedAt(device.address)
            // The sample is non-authoritative, so it moves the tracker's outage along without
            // counting as a confirmed state change.
            if (openOutageAt > 0L && !tracker.hasAnsweredOutage(device.address)) {
                applySample(device, connected = false, now = now, authoritative = false)
            }
            // A lack-of-support reading must repeat on 3 polls in a row before it counts as down
            val unsupportedEligible = !reading.status.isLinkUp &&
                key !in testAlertAddresses &&
                tracker.wasEverConnected(device.address) &&
                DeviceLinkStatus.lacksSupport(device.address, poll, now)
            if (!unsupportedEligible) {
                unsupportedStreak.remove(key)
            } else {
                // With UNSUPPORTED_CONFIRM_POLLS at 3, polls 1 and 2 only count. Poll 3 stores a
                // down reading and resets the streak. Any poll that is not eligible resets the
                // count to zero.
                val streak = (unsupportedStreak[key] ?: 0) + 1
                unsupportedStreak[key] = streak
                if (streak >= UNSUPPORTED_CONFIRM_POLLS) {
                    unsupportedStreak.remove(key)
                    storeReading(device, connected = false, authoritative = false, now = now)
                }
            }
        }
        // The buzz times its repeat off its own stamp, not the poll
        for (alert in outstanding.all()) {
            val current = DeviceStore.find(this, alert.address) ?: continue
            if (!current.vibrationEnabled) continue
            if (now - lastBuzzAt >= REBUZZ_MS) {
                AlertReaction.vibrate(this)
                vibrationOn = true
                lastBuzzAt = now
            }
        }
    }

    /**
     * Stores one link reading: persists a changed link state, starts or ends the device's
     * search, and feeds the sample to the shared [LinkTracker].
     */
    private fun storeReading(device: MonitoredDevice, connected: Boolean, authoritative: Boolean, now: Long) {
        val key = MonitoredDevice.normaliseAddress(device.address)
        unsupportedStreak.remove(key)
        suspicion.noteConfirmed(key)
        if (connected) {
            confirmedUpAt[key] = now
        }
        val previous = DeviceStore.linkState(this, device.address)
        if (previous != connected) {
            AppLog.log(this, TAG, "Link ${if (connected) "up" else "down"} for ${device.label} (${device.address})")
            DeviceStore.setLinkState(this, device.address, connected)
            notifyLinkChanged()
            // Searching starts on a drop and stops the moment the link returns.
            if (connected) {
                searchStartAt.remove(key)
            } else {
                searchStartAt[key] = now
            }
        }
        if (connected) {
            markLinked(device)
        }
        applySample(device, connected, now, authoritative)
    }

    /** Feeds one link sample in, acting on the shared tracker's debounce decision. */
    private fun applySample(
        device: MonitoredDevice,
        connected: Boolean,
        now: Long = System.currentTimeMillis(),
        authoritative: Boolean = true,
    ) {
        // An up-reading clears the alert when it is authoritative or no outage is open; test alerts stay until answered.
        if (connected && (authoritative || tracker.outageStartedAt(device.address) <= 0L) &&
            MonitoredDevice.normaliseAddress(device.address) !in testAlertAddresses
        ) {
            clearAlertFor(device.address)
        }
        val event = tracker.observe(device.address, connected, now, authoritative = authoritative)
        // The answered outage is written to or removed from the store after every sample.
        // startMonitoring reads it back to restore the acknowledged state after a restart.
        syncAnsweredOutage(device)
        val indicator = LinkIndicator.resolve(
            if (connected) LinkStatus.CONNECTED else LinkStatus.DISCONNECTED,
            device.monitoring,
        )
        // Alerting is per device; the test alert bypasses it.
        if (device.monitoring && event == LinkEvent.ALERT && indicator == LinkIndicator.RED) {
            // A device whose alert is already queued is re-raised with keepQueuedPosition. The
            // replacement keeps its place in the queue instead of jumping ahead.
            val silent = isQueued(device.address)
            raiseAlert(device, getString(R.string.alert_message, device.label), silent)
        }
    }

    private fun syncAnsweredOutage(device: MonitoredDevice) {
        val outageAt = tracker.outageStartedAt(device.address)
        if (outageAt > 0 && tracker.hasAnsweredOutage(device.address)) {
            DeviceStore.rememberAnsweredOutage(this, device.address, outageAt)
        } else {
            DeviceStore.forgetAnsweredOutage(this, device.address)
        }
    }

    /** Raises a test alert for one device, or for every saved device when [address] is null. */
    private fun raiseTestAlerts(address: String?) {
        val devices = DeviceStore.devices(this)
        if (devices.isEmpty()) {
            AppLog.log(this, TAG, "Test alert requested with no devices configured")
            return
        }

        val targets = if (address != null) {
            // The saved address is compared as stored against the normalised request, so only
            // exact matches are targeted.
            devices.filter { it.address == MonitoredDevice.normaliseAddress(address) }
        } else {
            devices
        }
        if (targets.isEmpty()) {
            AppLog.log(this, TAG, "Test alert matched no devices for $address")
            return
        }

        for (device in targets) {
            // Test addresses are stored normalised so clearAlert and clearAlertFor find them by
            // the normalised key.
            testAlertAddresses += MonitoredDevice.normaliseAddress(device.address)
            raiseAlert(device, getString(R.string.alert_test_message))
        }
        // Survive a service restart
        DeviceStore.setTestAlerts(this, testAlertAddresses.toSet())
    }

    /** Replaces whatever alert was showing for this device with the fresh one. */
    private fun raiseAlert(device: MonitoredDevice, message: String, keepQueuedPosition: Boolean = false) {
        AppLog.log(this, TAG, "Raising alert for ${device.label} (${device.address})")
        addOutstandingAlert(
            Alert(
                MonitoredDevice.normaliseAddress(device.address),
                device.label,
                message,
            ),
            keepQueuedPosition = keepQueuedPosition,
        )
        val openApp = PendingIntent.getActivity(
            this,
            alertRequestCode(device.address),
            WearAlertActivity.intent(this, device, message),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val answerAlert = PendingIntent.getService(
            this,
            alertRequestCode(device.address),
            Intent(this, BluetoothMonitorService::class.java)
                .setAction(ACTION_ANSWER_ALERT)
                .putExtra(EXTRA_DEVICE_ADDRESS, device.address),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notificationId = notificationIdFor(device.address)
        val notification = NotificationCompat.Builder(this, CHANNEL_ALERT)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(getString(R.string.alert_title))
            .setContentText(getString(R.string.alert_message_named, device.label, message))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setGroup(GROUP_ALERT_PREFIX + device.address)
            .setGroupSummary(false)
            .setContentIntent(openApp)
            .setFullScreenIntent(openApp, true)
            .addAction(0, getString(R.string.alert_answer), answerAlert)
            // Swiping the alert away counts as answering it
            .setDeleteIntent(answerAlert)
            .build()
        notificationManager.notify(notificationId, notification)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // startActivity may throw when a background start is refused. Any exception is logged
            // and the posted notification stands in for the screen.
            try {
                // The full-screen intent covers the case where a background start is blocked.
                startActivity(WearAlertActivity.intent(this, device, message))
            } catch (error: Exception) {
                Log.w(TAG, "Background activity start blocked, notification used instead")
            }
        }
        alertScreenListener?.invoke()

        applyReaction(device)
    }

    /**
     * Plays and/or vibrates according to this device's sound and vibration settings.
     */
    private fun applyReaction(device: MonitoredDevice) {
        if (device.soundEnabled) {
            AlertReaction.playSound(this, device.address, device.alertSound, device.alertSoundUri)
        }
        if (device.vibrationEnabled) {
            // setVibration does nothing when the vibrator is already on, yet lastBuzzAt is
            // restamped here. A new alert therefore pushes back the next repeat buzz by a full
            // REBUZZ_MS.
            setVibration(this, true)
            lastBuzzAt = System.currentTimeMillis()
        }
    }

    private fun clearAlertNotification(address: String) {
        notificationManager.cancel(notificationIdFor(address))
    }

    private fun cleanup() {
        // This flag is cleared first, so a poller already posted returns without working.
        isMonitoring = false
        handler.removeCallbacksAndMessages(null)
        vibrationOn = false
        lastBuzzAt = 0
        searchStartAt.clear()
        lastProbeAt.clear()
        suspicion.clearAll()
        confirmedUpAt.clear()
        LinkProber.cancelAll()
        // Test alerts end with the monitor
        if (testAlertAddresses.isNotEmpty()) {
            testAlertAddresses.clear()
            DeviceStore.setTestAlerts(this, emptySet())
        }
        AlertReaction.stopAllSounds()
        AlertReaction.stopVibration(this)
        // Each clear also re-evaluates the shared vibrator against the alerts that remain.
        outstanding.all().forEach { clearAlertFor(it.address) }
        BleRssiCache.stop()
        notificationManager.cancel(NOTIFICATION_ID_RESUME)
        // Unregistering an unknown receiver throws IllegalArgumentException, which is logged and
        // ignored.
        receiver?.let {
            try {
                unregisterReceiver(it)
            } catch (error: IllegalArgumentException) {
                Log.w(TAG, "Receiver was not registered")
            }
        }
        receiver = null
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        if (DeviceStore.isMonitoring(this)) {
            MonitorWatchdog.schedule(this, MonitorWatchdogReceiver::class.java)
            MonitorWatchdog.beat(this)
            // Restart right away; if the platform refuses, prompt the user to resume
            if (!start(this)) notifyResumeNeeded(this)
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // cleanup runs before runningTracker is nulled, so alerts cleared during cleanup still see
        // the tracker.
        cleanup()
        runningTracker = null
        notifyLinkChanged()
        super.onDestroy()
    }

    private fun hasConnectPermission(): Boolean =
        // Reading bonded devices is a runtime permission.
        BluetoothAccess.hasConnect(this)

    private fun isAdapterOn(): Boolean =
        try {
            // Reading the adapter state may throw SecurityException. That is treated as off.
            bluetoothAdapter?.isEnabled == true
        } catch (error: SecurityException) {
            false
        }

    private fun updateMonitorNotification() {
        // When not monitoring, for example while only a test alert holds the foreground, the
        // notification is not refreshed.
        if (!isMonitoring) return
        notificationManager.notify(NOTIFICATION_ID_MONITOR, buildMonitorNotification())
    }

    private fun createNotificationChannels() {
        createNotificationChannels(this)
    }

    companion object {
        private const val TAG = "WearBtMonitor"
        private const val EXTRA_ADDRESS_KEY = "android.bluetooth.device.extra.ADDRESS"
        private const val EXTRA_UUID_KEY = "android.bluetooth.adapter.extra.EXTRA_UUID"
        private val POLL_TOKEN = Any()
        /** Called when the outstanding alerts change, so the alert screen can refresh. */
        @Volatile private var alertScreenListener: (() -> Unit)? = null

        private val outstanding = AlertQueue()
        
        private val testAlertAddresses = Collections.synchronizedSet(mutableSetOf<String>())

        @Volatile private var linkChangeListener: (() -> Unit)? = null

        /** Tracker of the running service, so [clearAlert] can acknowledge its outage. */
        @Volatile private var runningTracker: LinkTracker? = null

        @Volatile private var vibrationOn: Boolean = false

        @Volatile private var lastBuzzAt: Long = 0

        private const val RESEND_ALERT_MS = 2 * 60 * 1000L

        /** How old an ACL broadcast may be and still count as a reading. */
        private const val SIGNAL_MAX_AGE_MS = 30_000L

        private const val NOTIFICATION_ID_MONITOR = 2001

        /** Posted when monitoring was active but cannot restart after the task was removed. */
        private const val NOTIFICATION_ID_RESUME = 2002

        private const val NOTIFICATION_ID_ALERT_BASE = 3000

        /** Min gap between resume prompts, so a user who keeps dismissing is not nagged. */
        private const val RESUME_PROMPT_MIN_GAP_MS = 15 * 60 * 1000L

        private const val CHANNEL_MONITOR = "bluetooth_monitor"

        private const val CHANNEL_ALERT = "bluetooth_alert"

        private const val GROUP_MONITOR = "bt_monitor"

        private const val GROUP_ALERT_PREFIX = "bt_alert_"

        private const val REQUEST_MAIN = 0

        private const val REQUEST_STOP = 1

        private const val REQUEST_ALERT = 2

        const val ACTION_START_MONITORING = "com.example.bluetoothalert.wear.action.START_MONITORING"
        const val ACTION_START_ALL_MONITORING = "com.example.bluetoothalert.wear.action.START_ALL_MONITORING"
        const val ACTION_STOP_MONITORING = "com.example.bluetoothalert.wear.action.STOP_MONITORING"
        const val ACTION_TEST_ALERT = "com.example.bluetoothalert.wear.action.TEST_ALERT"
        const val ACTION_ANSWER_ALERT = "com.example.bluetoothalert.wear.action.ANSWER_ALERT"
        const val EXTRA_DEVICE_ADDRESS = "device_address"
        private const val GRACE_TICK_MS = 1_000L
        private const val IDLE_TICK_MS = 1_000L
        private const val MAX_TICK_MS = 30_000L

        /**
         * Gap between repeat vibrations while an alert with vibration stays outstanding.
         */
        private const val REBUZZ_MS = 60_000L

        /**
         * Consecutive unsupported readings needed before a previously connected device is treated as down.
         */
        private const val UNSUPPORTED_CONFIRM_POLLS = 3

        /**
         * Adding 2 to an id of at least 3000 gives at least 3002, so a per-device code never
         * equals REQUEST_MAIN or REQUEST_STOP. Each device gets its own code, so
         * FLAG_UPDATE_CURRENT on one device's intents leaves other devices' intents alone.
         */
        private fun alertRequestCode(address: String): Int = notificationIdFor(address) + REQUEST_ALERT

        fun notificationIdFor(address: String): Int {
            val normalized = MonitoredDevice.normaliseAddress(address)
            // Masking to the low 23 bits keeps the id non-negative whatever the sign of the hash,
            // so ids run from 3000 to 3000 + 8388607. A hash of -1 gives 3000 + 0x7FFFFF =
            // 8391607. Two addresses whose hashes agree in those bits share one notification id.
            return NOTIFICATION_ID_ALERT_BASE + (normalized.hashCode() and 0x7FFFFF)
        }

        /** Whether an Android alert is still posted for this device. */
        fun hasActiveAlertNotification(context: Context, address: String): Boolean =
            try {
                context.getSystemService(NotificationManager::class.java)
                    ?.activeNotifications
                    ?.any { it.id == notificationIdFor(MonitoredDevice.normaliseAddress(address)) }
                    ?: false
            } catch (error: Exception) {
                false
            }

        /**
         * Marks one alert answered while its device remains disconnected.
         */
        @Synchronized
        fun clearAlert(context: Context, address: String?) {
            if (address.isNullOrBlank()) {
                return
            }
            AppLog.log(context, TAG, "Alert answered for $address")
            val normalized = MonitoredDevice.normaliseAddress(address)
            // With no running service, runningTracker is null, so no tracker outage is
            // acknowledged.
            val outageStartedAt = runningTracker?.acknowledge(normalized) ?: 0L
            // Test alerts are active notifications but are not tracker outages.
            if (outageStartedAt > 0L) {
                DeviceStore.rememberAnsweredOutage(context, normalized, outageStartedAt)
            } else if (hasActiveAlertNotification(context, normalized)) {
                DeviceStore.rememberAnsweredOutage(context, normalized, System.currentTimeMillis())
            }

            AlertReaction.stopSound(context, normalized)
            context.getSystemService(NotificationManager::class.java)?.cancel(notificationIdFor(normalized))
            dropOutstandingAlert(normalized)
            if (testAlertAddresses.remove(normalized)) {
                DeviceStore.setTestAlerts(context, testAlertAddresses.toSet())
            }
            refreshSharedReactions(context)
            alertScreenListener?.invoke()

            // A test answer must release the service when no monitor owns it.
            if (!DeviceStore.isMonitoring(context) && outstandingAlert() == null) {
                AppLog.log(context, TAG, "Last alert answered with no monitor, releasing the service")
                context.stopService(Intent(context, BluetoothMonitorService::class.java))
            }
        }

        /** Turns the device vibrator on or off. Idempotent so it can be called repeatedly */
        private fun setVibration(context: Context, wanted: Boolean) {
            if (!wanted) {
                vibrationOn = false
                AlertReaction.stopVibration(context)
                return
            }
            // This guard makes repeated calls with true cheap. Only the first one vibrates and
            // stamps the time.
            if (vibrationOn) return
            vibrationOn = true
            AlertReaction.vibrate(context)
            lastBuzzAt = System.currentTimeMillis()
        }

        /** Re-asserts every group-level reaction from the still-outstanding alerts. Called after one is answered or cleared.
         * Stopping a sound is per device anyway; the vibrator is the one shared thing. */
        private fun refreshSharedReactions(context: Context) {
            // Alerts whose device is no longer saved are skipped, so they never keep the vibrator
            // on.
            val alertedDevices = outstanding.all().mapNotNull { DeviceStore.find(context, it.address) }
            setVibration(context, alertedDevices.any { it.vibrationEnabled })
        }

        fun outstandingAlert(): Alert? = outstanding.current()

        /** The alert for one device. */
        fun findOutstandingAlert(address: String): Alert? = outstanding.find(address)

        private fun addOutstandingAlert(alert: Alert, keepQueuedPosition: Boolean = false) {
            outstanding.add(alert, keepQueuedPosition)
        }

        private fun dropOutstandingAlert(address: String): Boolean =
            outstanding.drop(address)

        /** Distinguishes a queued warning from one just arriving or replacing a displayed alert. */
        private fun isQueued(address: String): Boolean =
            outstanding.isQueued(address)

        @Synchronized
        fun followAlerts(listener: (() -> Unit)?) {
            alertScreenListener = listener
        }

        /** Registers a listener called whenever a device's link state changes. */
        @Synchronized
        fun followLinkChanges(listener: (() -> Unit)?) {
            linkChangeListener = listener
        }

        private fun notifyLinkChanged() {
            linkChangeListener?.invoke()
        }

        /**
         * Starts the monitor service; returns false when unlicensed or when the platform refuses.
         */
        fun start(context: Context): Boolean {
            if (!License.isLicensed(context)) {
                Log.w(TAG, "Not starting the monitor: no licence")
                return false
            }
            try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, BluetoothMonitorService::class.java).setAction(ACTION_START_MONITORING),
                )
                return true
            } catch (error: IllegalStateException) {
                Log.w(TAG, "The platform refused to start the monitor: ${error.message}")
                return false
            }
        }

        fun stop(context: Context) {
            DeviceStore.setMonitoring(context, false)
            context.stopService(Intent(context, BluetoothMonitorService::class.java))
        }

        /** Pages this watch as though the device had just dropped. */
        fun testAlert(context: Context, deviceAddress: String?) {
            if (!License.isLicensed(context)) {
                AppLog.log(context, TAG, "Test alert refused: not licensed")
                return
            }
            AppLog.log(context, TAG, "Test alert requested for ${deviceAddress ?: "all devices"}")
            ContextCompat.startForegroundService(
                context,
                Intent(context, BluetoothMonitorService::class.java)
                    .setAction(ACTION_TEST_ALERT)
                    .putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress),
            )
        }

        /** Opens the app from a resume-monitoring notification tap. */
        private fun mainActivityPendingIntent(context: Context): PendingIntent =
            PendingIntent.getActivity(
                context,
                REQUEST_MAIN,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        private fun createNotificationChannels(context: Context) {
            // Notification channels exist only from Android O, so older systems have nothing to
            // create.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            val monitor = NotificationChannel(
                CHANNEL_MONITOR,
                context.getString(R.string.monitoring_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = context.getString(R.string.monitoring_channel_desc)
                setShowBadge(false)
            }
            val alert = NotificationChannel(
                CHANNEL_ALERT,
                context.getString(R.string.alert_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.alert_channel_desc)
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            manager.createNotificationChannels(listOf(monitor, alert))
        }

        /**
         * Shown in place of the monitoring notification when the task was removed but
         * monitoring could not resume.
         */
        fun notifyResumeNeeded(context: Context) {
            if (!DeviceStore.isMonitoring(context)) return
            val now = System.currentTimeMillis()
            // With a 15 minute gap, a prompt at time t blocks further prompts until t + 900_000
            // ms.
            if (now - DeviceStore.lastResumePromptAt(context) < RESUME_PROMPT_MIN_GAP_MS) return
            // The time is recorded before posting, so a failed post still counts toward the gap.
            DeviceStore.rememberResumePrompt(context, now)

            createNotificationChannels(context)
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            val notification = NotificationCompat.Builder(context, CHANNEL_MONITOR)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(context.getString(R.string.resume_title))
                .setContentText(context.getString(R.string.resume_text))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(mainActivityPendingIntent(context))
                .setAutoCancel(true)
                .build()
            manager.notify(NOTIFICATION_ID_RESUME, notification)
        }
    }
}
