/*
 * Lists the saved devices with their last stored link state, and lets the user switch monitoring
 * on or off, globally or per device. onStart subscribes to the service's link-change callback and
 * onStop drops it, so redraws happen only while the screen is visible. Every redraw rebuilds the
 * whole list from DeviceStore. Starting asks for missing Bluetooth permissions, then checks the
 * license before starting the foreground service; stopping also cancels the watchdog alarm and
 * clears its heartbeat.
 */
package com.example.bluetoothalert.wear

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.bluetoothalert.core.AppLog
import com.example.bluetoothalert.core.BleRssiCache
import com.example.bluetoothalert.core.BluetoothAccess
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.License
import com.example.bluetoothalert.core.LinkIndicator
import com.example.bluetoothalert.core.LinkStatus
import com.example.bluetoothalert.core.LocaledActivity
import com.example.bluetoothalert.core.MonitorWatchdog
import com.example.bluetoothalert.core.MonitoredDevice

/**
 * The app's start: the saved devices with their link state, and the buttons that add devices,
 * start or stop monitoring, page a test alert and show the log.
 */
class MainActivity : LocaledActivity() {

    /**
     * Bound in onCreate; render must not run before then.
     */
    private lateinit var deviceContainer: LinearLayout
    private lateinit var txtStatus: TextView
    private lateinit var btnMonitor: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        deviceContainer = findViewById(R.id.deviceContainer)
        txtStatus = findViewById(R.id.txtStatus)
        btnMonitor = findViewById(R.id.btnMonitor)

        findViewById<Button>(R.id.btnAdd).setOnClickListener {
            startActivity(Intent(this, AddDeviceActivity::class.java))
        }
        btnMonitor.setOnClickListener { toggleMonitoring() }
        findViewById<Button>(R.id.btnTest).setOnClickListener { testAlert() }
        findViewById<Button>(R.id.btnLogs).setOnClickListener { showLogs() }
    }

    override fun onStart() {
        super.onStart()
        // The callback may come from another thread, so the redraw moves to the UI thread.
        BluetoothMonitorService.followLinkChanges { runOnUiThread { render() } }
        // Redrawing on every start picks up edits made on other screens, since render reads
        // everything from DeviceStore.
        render()
    }

    override fun onStop() {
        // Unsubscribed before super so no later callback redraws a stopped screen.
        BluetoothMonitorService.followLinkChanges(null)
        super.onStop()
    }

    private fun render() {
        val devices = DeviceStore.devices(this)
        // While running, the count covers only devices with monitoring on; while stopped, every
        // saved device. Example: 3 saved, 2 watched and running gives the monitoring plural for 2.
        if (DeviceStore.isMonitoring(this)) {
            val watched = devices.count { it.monitoring }
            txtStatus.text = resources.getQuantityString(R.plurals.status_monitoring, watched, watched)
            btnMonitor.setText(R.string.stop_monitoring)
        } else {
            txtStatus.text = resources.getQuantityString(R.plurals.status_stopped, devices.size, devices.size)
            btnMonitor.setText(R.string.start_monitoring)
        }

        // Rows keep no state of their own: each is rebuilt from the device snapshot of this pass.
        deviceContainer.removeAllViews()
        if (devices.isEmpty()) {
            deviceContainer.addView(TextView(this).apply { setText(R.string.no_devices_hint) })
            return
        }
        devices.forEach { deviceContainer.addView(buildRow(it)) }
    }

    private fun buildRow(device: MonitoredDevice): View {
        val row = LayoutInflater.from(this).inflate(R.layout.item_device, deviceContainer, false)
        // A state never recorded (null) shows as disconnected, the same as false.
        val status = if (DeviceStore.linkState(this, device.address) == true) LinkStatus.CONNECTED
        else LinkStatus.DISCONNECTED
        row.findViewById<TextView>(R.id.txtDeviceName).text = device.label
        row.findViewById<TextView>(R.id.txtDeviceStatus).setText(
            if (status.isLinkUp) R.string.link_status_connected else R.string.link_status_disconnected
        )
        // The when is exhaustive over LinkIndicator, so a new colour must get a lamp here.
        val lamp = when (LinkIndicator.resolve(status, device.monitoring)) {
            LinkIndicator.GREEN -> R.color.lamp_ok
            LinkIndicator.AMBER -> R.color.lamp_warn
            LinkIndicator.RED -> R.color.lamp_lost
        }
        row.findViewById<View>(R.id.viewIndicator).setBackgroundColor(ContextCompat.getColor(this, lamp))
        // No cached signal strength for this address shows the unknown text.
        row.findViewById<TextView>(R.id.txtRssi).text = BleRssiCache.rssi(device.address)
            ?.let { getString(R.string.rssi_value, it) }
            ?: getString(R.string.rssi_unknown)

        val watch = row.findViewById<Button>(R.id.btnMonitorDevice)
        watch.setText(if (device.monitoring) R.string.monitor_stop else R.string.monitor_start)
        watch.setOnClickListener {
            // Works from the snapshot captured when the row was built; the render that follows
            // rebuilds the row, so the next tap flips the fresh value.
            DeviceStore.upsert(this, device.copy(monitoring = !device.monitoring))
            render()
        }
        row.findViewById<Button>(R.id.btnOpenSettings).setOnClickListener {
            startActivity(
                Intent(this, DeviceSettingsActivity::class.java)
                    .putExtra(DeviceSettingsActivity.EXTRA_ADDRESS, device.address)
            )
        }
        return row
    }

    private fun toggleMonitoring() {
        if (DeviceStore.isMonitoring(this)) {
            BluetoothMonitorService.stop(this)
            MonitorWatchdog.cancel(this, MonitorWatchdogReceiver::class.java)
            // Clearing the heartbeat stops isAlive from answering from a beat left by the stopped
            // service.
            MonitorWatchdog.forget(this)
            render()
            return
        }
        val missing = BluetoothAccess.missing(this)
        if (missing.isEmpty()) {
            startMonitoring()
        } else {
            // The answer arrives in onRequestPermissionsResult, which starts the monitor whatever
            // was granted.
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The monitor starts either way; without a permission it reports so in its notification.
        if (requestCode == PERMISSION_REQUEST_CODE) startMonitoring()
    }

    private fun startMonitoring() {
        // A lapsed license stops the start here, before any service is launched.
        if (!License.isLicensed(this)) {
            toast(getString(R.string.license_over))
            return
        }
        // A foreground-service start obliges the service to post its notification soon after it
        // starts.
        ContextCompat.startForegroundService(
            this,
            Intent(this, BluetoothMonitorService::class.java)
                .setAction(BluetoothMonitorService.ACTION_START_ALL_MONITORING),
        )
    }

    private fun testAlert() {
        // With no saved device there is nothing to page, so only a toast is shown.
        if (DeviceStore.devices(this).isEmpty()) {
            toast(getString(R.string.add_device_first))
            return
        }
        BluetoothMonitorService.testAlert(this, null)
    }

    private fun showLogs() {
        AlertDialog.Builder(this)
            .setTitle(R.string.logs_title)
            .setMessage(AppLog.read(this).ifBlank { getString(R.string.logs_empty) })
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    private companion object {
        // Used only to match the request made in toggleMonitoring.
        const val PERMISSION_REQUEST_CODE = 4101
    }
}
