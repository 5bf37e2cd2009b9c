package com.example.bluetoothalert.wear

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.activity.addCallback
import com.example.bluetoothalert.core.Alert
import com.example.bluetoothalert.core.AlertReaction
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.LocaledActivity
import com.example.bluetoothalert.core.MonitoredDevice

/**
 * The full screen alert. Shows the outstanding alert and closes itself once no alert is
 * outstanding any more.
 */
class WearAlertActivity : LocaledActivity() {

    /**
     * Normalised address of the alert on screen; empty when the shown alert has no address.
     */
    private var shownAddress = ""

    /**
     * Equal to shownAddress once that alert was cleared, so a second dismiss does not clear it
     * again.
     */
    private var reactedAddress = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wear_alert)

        // An alert has to wake the screen and show up over the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        findViewById<Button>(R.id.btnDismiss).setOnClickListener { react() }

        // The back button must silence the alert instead of just leaving the screen.
        onBackPressedDispatcher.addCallback(this) { react() }

        showOutstandingAlert(intent)
    }

    override fun onStart() {
        super.onStart()
        // Opening the alert also restarts the monitor while monitoring is on.
        if (DeviceStore.isMonitoring(this)) BluetoothMonitorService.start(this)
        // The callback may come from another thread, so the view work moves to the UI thread.
        BluetoothMonitorService.followAlerts {
            runOnUiThread {
                if (BluetoothMonitorService.outstandingAlert() == null) finish()
                else showOutstandingAlert(intent)
            }
        }
    }

    override fun onStop() {
        // Passing null stops the callback while not visible; onResume polls again on return.
        BluetoothMonitorService.followAlerts(null)
        super.onStop()
    }

    override fun onDestroy() {
        // A configuration change recreates the activity without touching the alert.
        if (!isChangingConfigurations) stopAlertFeedback()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        showOutstandingAlert(intent)
    }

    override fun onRestart() {
        super.onRestart()
        // An alert cleared while the screen was stopped closes it on return.
        if (BluetoothMonitorService.outstandingAlert() == null) finish()
    }

    override fun onResume() {
        super.onResume()
        // Poll once on return, in case the alert changed while the activity was not visible.
        showOutstandingAlert(intent)
    }

    /**
     * The alert for the intent's address wins, then any outstanding alert; only when none is
     * outstanding do the intent's own extras show, e.g. for a test alert.
     */
    private fun showOutstandingAlert(fallback: Intent) {
        val address = MonitoredDevice.normaliseAddress(
            fallback.getStringExtra(EXTRA_DEVICE_ADDRESS) ?: ""
        )
        val source = address
            .takeIf { it.isNotEmpty() }
            ?.let(BluetoothMonitorService::findOutstandingAlert)
            ?: BluetoothMonitorService.outstandingAlert()
        if (source == null) {
            bind(
                fallback.getStringExtra(EXTRA_DEVICE_ADDRESS),
                fallback.getStringExtra(EXTRA_DEVICE_NAME),
                fallback.getStringExtra(EXTRA_ALERT_MESSAGE)
            )
        } else {
            bind(source.address, source.label, source.message)
        }
    }

    private fun bind(address: String?, deviceName: String?, message: String?) {
        shownAddress = MonitoredDevice.normaliseAddress(address ?: "")
        // A newly shown alert has not been reacted to yet.
        reactedAddress = ""
        val name = findViewById<TextView>(R.id.alertDevice)
        name.text = deviceName ?: getString(R.string.unknown_device)
        // The device line is hidden when no name was given, even though its text is set.
        name.visibility = if (deviceName == null) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.alertMessage).text =
            message ?: getString(R.string.alert_test_message)
    }

    /**
     * Handles the dismiss button and the back button: silences the alert, then closes the
     * screen or shows the next outstanding alert.
     */
    private fun react() {
        stopAlertFeedback()
        // After a clear, a further outstanding alert is shown instead of closing.
        if (BluetoothMonitorService.outstandingAlert() == null) finish()
        else showOutstandingAlert(intent)
    }

    /**
     * Clears the shown alert once. If there is none or it was already cleared, only stops
     * vibration and sounds.
     */
    private fun stopAlertFeedback() {
        // The first dismiss clears the alert through the service; later ones only stop vibration
        // and sounds.
        if (shownAddress.isNotEmpty() && shownAddress != reactedAddress) {
            reactedAddress = shownAddress
            BluetoothMonitorService.clearAlert(this, shownAddress)
        } else {
            AlertReaction.stopVibration(this)
            AlertReaction.stopAllSounds()
        }
    }

    companion object {

        const val EXTRA_DEVICE_ADDRESS = "alert_device_address"
        private const val EXTRA_DEVICE_NAME = "alert_device_name"
        private const val EXTRA_ALERT_MESSAGE = "alert_message"

        /**
         * NEW_TASK lets the alert be started from a service or receiver; it also stays out of
         * recents.
         */
        fun intent(context: Context, device: MonitoredDevice, message: String): Intent =
            Intent(context, WearAlertActivity::class.java)
                .putExtra(EXTRA_DEVICE_ADDRESS, device.address)
                .putExtra(EXTRA_DEVICE_NAME, device.label)
                .putExtra(EXTRA_ALERT_MESSAGE, message)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                )
    }
}
