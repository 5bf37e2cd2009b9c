/*
 * Lets the user put a Bluetooth device on the monitored list in DeviceStore by picking it from a
 * trusted list, from a nearby list filled by a discovery scan, or by typing an address. The
 * activity is the DeviceDiscovery listener from onStart to onStop. Each find is filed by
 * normalised address into the trusted or nearby map, and the matching container is rebuilt from
 * that map. An untrusted pick sets pendingAddress and pendingName, asks discovery for
 * confirmation, and then waits for a bond-state or timeout callback to either add the device or
 * clear the pending pair. Every add goes through confirmAndAdd, which writes to DeviceStore and
 * refreshes both lists.
 */
package com.example.bluetoothalert.wear

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.example.bluetoothalert.core.BluetoothAccess
import com.example.bluetoothalert.core.DeviceDiscovery
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.DeviceTrust
import com.example.bluetoothalert.core.LocaledActivity
import com.example.bluetoothalert.core.MonitoredDevice

/**
 * Adds a device to the watch's own list.
 *
 * Devices can be added in three ways:
 *
 * 1. **Trusted devices** — already trusted by the watch; tapping one adds it
 *    directly.
 * 2. **Nearby devices** — found by a discovery scan; tapping one asks for
 *    confirmation on the device before it is added.
 * 3. **Manual entry** — an address typed in, added directly when trusted and
 *    otherwise through the same confirmation.
 */
class AddDeviceActivity : LocaledActivity(), DeviceDiscovery.Listener {

    /**
     * Set in onCreate before any click or discovery callback can read them.
     */
    private lateinit var discovery: DeviceDiscovery
    private lateinit var trustedContainer: LinearLayout
    private lateinit var nearbyContainer: LinearLayout
    private lateinit var scanStatus: TextView
    private lateinit var manualName: EditText
    private lateinit var manualAddress: EditText

    /** Addresses already on the monitored list. */
    private val knownAddresses = mutableSetOf<String>()

    /**
     * All three maps are keyed by normalised address. Both render methods sort by label, so the
     * on-screen order comes from labelOf, not from insertion order. names is never cleared, so a
     * label seen in an earlier scan stays in use.
     */
    private val nearby = LinkedHashMap<String, BluetoothDevice>()
    private val trusted = LinkedHashMap<String, BluetoothDevice>()
    private val names = LinkedHashMap<String, String>()

    /** The device whose confirmation is being waited for. */
    private var pendingAddress: String? = null
    /**
     * Set and cleared together with pendingAddress on every outcome; while set, it is the text
     * shown in the waiting messages.
     */
    private var pendingName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device)
        // Extra side padding on round screens.
        padForRoundScreen()

        trustedContainer = findViewById(R.id.trustedContainer)
        nearbyContainer = findViewById(R.id.nearbyContainer)
        scanStatus = findViewById(R.id.txtScanStatus)
        manualName = findViewById(R.id.txtManualName)
        manualAddress = findViewById(R.id.txtManualAddress)

        discovery = DeviceDiscovery(this)

        // Snapshot taken once and then extended by confirmAndAdd; the render methods read the
        // store afresh instead.
        DeviceStore.devices(this).forEach { knownAddresses += it.address }

        findViewById<Button>(R.id.btnScan).setOnClickListener { startScan() }
        findViewById<Button>(R.id.btnAddManual).setOnClickListener { addManualDevice() }
        findViewById<Button>(R.id.btnDone).setOnClickListener { finish() }
    }

    override fun onStart() {
        super.onStart()
        // Attaching before startScan lets the scan's callbacks reach this listener; onStop stops
        // the scan before detaching.
        discovery.attach(this)
        refreshTrusted()
        startScan()
    }

    override fun onStop() {
        super.onStop()
        discovery.stopScan()
        discovery.detach()
    }

    // ---- DeviceDiscovery.Listener --------------------------------------------------------

    override fun onDeviceFound(device: BluetoothDevice, advertisedName: String?) {
        // Normalised so it matches the keys of the maps and of knownAddresses.
        val address = MonitoredDevice.normaliseAddress(device.address)
        val label = advertisedName ?: deviceName(device, address)
        // Devices already on the list are offered in neither list.
        if (address in knownAddresses) return

        if (discovery.trustOf(device) == DeviceTrust.TRUSTED) {
            // Already trusted: list it with the trusted devices.
            trusted[address] = device
            names[address] = label
            renderTrusted()
        } else {
            nearby[address] = device
            names[address] = label
            renderNearby()
        }
    }

    override fun onBondStateChanged(device: BluetoothDevice, previousState: Int, newState: Int) {
        val address = MonitoredDevice.normaliseAddress(device.address)
        // Bond events for any device other than the one pending are ignored. Only one device can
        // be pending, because requestConfirmation overwrites the pair.
        if (address != pendingAddress) return
        when (newState) {
            BluetoothDevice.BOND_BONDED -> {
                // Pending is cleared before confirmAndAdd, so the rows it re-renders no longer
                // show the waiting text.
                pendingAddress = null
                val acceptedName = pendingName ?: deviceName(device, address)
                pendingName = null
                confirmAndAdd(device, address, acceptedName)
            }
            BluetoothDevice.BOND_NONE -> {
                // Falling back to no bond counts as declined, and the row goes back to
                // tap-to-confirm.
                pendingAddress = null
                pendingName = null
                scanStatus.setText(R.string.confirmation_declined)
                renderNearby()
            }
            else -> scanStatus.text = getString(R.string.waiting_confirmation, pendingName ?: address)
        }
    }

    override fun onScanFinished() {
        refreshTrusted()
        // Example: five found, two of them already known, gives offered = 3, which selects the
        // plural form and fills in the count.
        val offered = discovery.foundAddresses().count { it !in knownAddresses }
        scanStatus.text = resources.getQuantityString(R.plurals.scan_finished, offered, offered)
    }

    override fun onConfirmationTimedOut(device: BluetoothDevice) {
        val address = MonitoredDevice.normaliseAddress(device.address)
        // A timeout for a device that is no longer pending is ignored.
        if (address != pendingAddress) return
        val failedName = pendingName ?: address
        pendingAddress = null
        pendingName = null
        scanStatus.text = getString(R.string.confirmation_timeout, failedName)
        renderNearby()
    }

    // ---- scan -----------------------------------------------------------------------------

    private fun startScan() {
        // Clearing nearby before each scan drops devices from the previous scan; the trusted map
        // is left alone.
        nearby.clear()
        renderNearby()
        scanStatus.setText(R.string.scanning)
        // When the scan cannot start, the nearby list stays empty and shows only its hint.
        if (!discovery.startScan()) {
            scanStatus.setText(R.string.scan_unavailable)
        }
    }

    // ---- rendering ------------------------------------------------------------------------

    private fun refreshTrusted() {
        trusted.clear()
        // Rebuilds the trusted map entirely from discovery's current trusted devices.
        discovery.trustedDevices().forEach { trusted[MonitoredDevice.normaliseAddress(it.address)] = it }
        renderTrusted()
    }

    private fun renderTrusted() {
        trustedContainer.removeAllViews()

        // Without the connect permission, a permission button heads the list and the no-trusted
        // hint below is suppressed.
        if (!BluetoothAccess.hasConnect(this)) {
            trustedContainer.addView(permissionNotice())
        }

        // Read from the store rather than from knownAddresses, so a device added moments ago is
        // hidden as well.
        val monitored = DeviceStore.devices(this).map { it.address }.toSet()
        val shown = trusted.values
            .filter { MonitoredDevice.normaliseAddress(it.address) !in monitored }
            .sortedBy { labelOf(it) }

        if (shown.isEmpty()) {
            if (BluetoothAccess.hasConnect(this)) {
                trustedContainer.addView(hint(R.string.no_trusted_devices))
            }
            return
        }

        shown.forEach { device ->
            val address = MonitoredDevice.normaliseAddress(device.address)
            val state = if (address == pendingAddress) {
                getString(R.string.waiting_confirmation, pendingName ?: address)
            } else {
                getString(R.string.state_tap_to_add)
            }
            val row = buildRow(labelOf(device), address, state)
            // Tapping a trusted row adds the device without any confirmation.
            row.setOnClickListener { addTrusted(device, address) }
            trustedContainer.addView(row)
        }
    }

    private fun renderNearby() {
        nearbyContainer.removeAllViews()
        val monitored = DeviceStore.devices(this).map { it.address }.toSet()
        // Devices also in the trusted map are left out, so a device shows in only one list.
        val shown = nearby.values
            .filter { MonitoredDevice.normaliseAddress(it.address) !in monitored }
            .filter { MonitoredDevice.normaliseAddress(it.address) !in trusted }
            .sortedBy { labelOf(it) }

        if (shown.isEmpty()) {
            nearbyContainer.addView(hint(R.string.no_nearby_devices))
            return
        }

        shown.forEach { device ->
            val address = MonitoredDevice.normaliseAddress(device.address)
            // Trust is read once per render and captured by the click listener, so an UNKNOWN row
            // keeps asking for permissions until the next render.
            val trust = discovery.trustOf(device)
            val state = when {
                address == pendingAddress ->
                    getString(R.string.waiting_confirmation, pendingName ?: address)
                trust == DeviceTrust.UNKNOWN -> getString(R.string.bluetooth_permission_needed)
                else -> getString(R.string.state_tap_to_confirm)
            }
            val row = buildRow(labelOf(device), address, state)
            row.setOnClickListener {
                if (trust == DeviceTrust.UNKNOWN) askForPermissions() else requestConfirmation(device, address, labelOf(device))
            }
            nearbyContainer.addView(row)
        }
    }

    private fun permissionNotice(): Button = Button(this).apply {
        setText(R.string.bluetooth_permission_needed)
        isAllCaps = false
        setOnClickListener { askForPermissions() }
    }

    private fun buildRow(name: String, address: String, state: String): View {
        val inflater = LayoutInflater.from(this)
        // nearbyContainer only supplies layout parameters here (attachToRoot is false), so the row
        // can be added to either container.
        val row = inflater.inflate(R.layout.item_paired_device, nearbyContainer, false)
        row.findViewById<TextView>(R.id.txtPairedName).text = name
        row.findViewById<TextView>(R.id.txtPairedAddress).text = address
        row.findViewById<TextView>(R.id.txtPairedState).text = state
        // The inner button forwards to the row's click listener, so both targets do the same
        // thing.
        row.findViewById<Button>(R.id.btnRowStart).setOnClickListener { row.performClick() }
        return row
    }

    private fun hint(textRes: Int): TextView = TextView(this).apply {
        setText(textRes)
        // Padding is in raw pixels, not dp.
        setPadding(0, 8, 0, 8)
        alpha = 0.7f
    }

    // ---- adding ---------------------------------------------------------------------------

    private fun addTrusted(device: BluetoothDevice, address: String) {
        // Stops a second add of the same address.
        if (address in knownAddresses) {
            toast(getString(R.string.already_added))
            return
        }

        confirmAndAdd(device, address, labelOf(device))
    }

    private fun requestConfirmation(
        device: BluetoothDevice,
        address: String,
        preferredName: String? = null,
    ) {
        if (address in knownAddresses) {
            toast(getString(R.string.already_added))
            return
        }
        // A device that is already trusted skips confirmation.
        if (discovery.isTrusted(device)) {
            confirmAndAdd(device, address, preferredName ?: deviceName(device, address))
            return
        }

        pendingAddress = address
        // A blank preferred name, such as an empty manual name field, falls back to deviceName,
        // which in turn falls back to the address.
        pendingName = preferredName?.takeIf { it.isNotBlank() } ?: deviceName(device, address)
        scanStatus.text = getString(R.string.confirm_on_device, pendingName ?: address)
        // If the request cannot be made, the pending pair is cleared at once so that no row stays
        // stuck waiting.
        if (!discovery.requestConfirmation(device)) {
            pendingAddress = null
            pendingName = null
            scanStatus.setText(R.string.confirmation_failed)
        }
        // Re-rendered in every case, so the row shows the waiting text or loses it.
        renderNearby()
    }

    /**
     * The one place a device goes on the list. A blank name falls back to the
     * device's own name, or is left empty when there is no device.
     */
    private fun confirmAndAdd(device: BluetoothDevice?, address: String, suggestedName: String) {
        val name = suggestedName.ifBlank { device?.let { deviceName(it, address) }.orEmpty() }

        DeviceStore.upsert(this, MonitoredDevice(address, name))
        knownAddresses += address
        nearby.remove(address)
        trusted.remove(address)
        scanStatus.text = getString(R.string.device_added, name)
        refreshTrusted()
        renderNearby()
    }

    private fun addManualDevice() {
        val address = manualAddress.text?.toString().orEmpty()
        // Validation runs on the raw text, and normalising happens only after it passes.
        if (!MonitoredDevice.isValidAddress(address)) {
            toast(getString(R.string.invalid_address))
            return
        }
        val normalised = MonitoredDevice.normaliseAddress(address)
        val name = manualName.text?.toString()?.trim().orEmpty()
        if (normalised in knownAddresses) {
            toast(getString(R.string.already_added))
            return
        }

        // Trusted devices are added directly; any other goes through confirmation.
        val device = discovery.remoteDevice(normalised)
        // A null result means discovery could not resolve the typed address to a device.
        if (device == null) {
            toast(getString(R.string.no_such_device))
            return
        }
        if (discovery.trustOf(device) == DeviceTrust.TRUSTED) {
            // An empty manual name takes the device's own name, or else the address.
            val acceptedName = if (name.isEmpty()) deviceName(device, normalised) else name
            confirmAndAdd(device, normalised, acceptedName)
            // The fields are cleared only on this direct path; on the confirmation path they keep
            // their text.
            manualName.text?.clear()
            manualAddress.text?.clear()
            return
        }
        requestConfirmation(device, normalised, name)
    }

    // ---- plumbing -------------------------------------------------------------------------

    private fun askForPermissions() {
        val missing = BluetoothAccess.missing(this)
        // With everything granted there is nothing to request, so the lists are simply
        // re-rendered.
        if (missing.isEmpty()) {
            refreshTrusted()
            renderNearby()
        } else {
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes are ignored. The lists are re-rendered whether or not anything was
        // granted, because rendering checks permission itself.
        if (requestCode != PERMISSION_REQUEST_CODE) return
        refreshTrusted()
        renderNearby()
    }

    private fun labelOf(device: BluetoothDevice): String {
        val address = MonitoredDevice.normaliseAddress(device.address)
        // A name seen during discovery wins over the device's own name; a blank one is skipped.
        val observed = names[address]?.takeIf { it.isNotBlank() }
        return observed ?: deviceName(device, address)
    }

    /**
     * Reading the name can throw SecurityException without the Bluetooth permission, and the
     * address is used then.
     */
    private fun deviceName(device: BluetoothDevice, address: String): String = try {
        val name = device.name
        if (name.isNullOrBlank()) address else name
    } catch (e: SecurityException) {
        address
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    private fun padForRoundScreen() {
        if (!resources.configuration.isScreenRound) return
        val box = findViewById<LinearLayout>(R.id.contentBox) ?: return
        // 16 dp in pixels. At density 1.5, for example, that gives 24 px added on each side.
        val extra = (16 * resources.displayMetrics.density).toInt()
        box.setPadding(
            box.paddingStart + extra,
            box.paddingTop,
            box.paddingEnd + extra,
            box.paddingBottom,
        )
    }

    companion object {
        /**
         * Links the result in onRequestPermissionsResult back to the request made in
         * askForPermissions.
         */
        private const val PERMISSION_REQUEST_CODE = 4201
    }
}
