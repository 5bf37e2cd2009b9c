/*
 * Robolectric tests of AddDeviceActivity's three ways to add a device: tapping a bonded row in the
 * trusted list, bonding a discovered row in the nearby list, and typing an address. Fixtures
 * switches Bluetooth on before each test and clears process state after, and its broadcast sends
 * the system intents, device found and bond-state changed, that drive the screen. Results are
 * checked through the row lists, the status text, the latest toast and DeviceStore.
 */
package com.example.bluetoothalert.wear

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.wear.Fixtures.app
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddDeviceActivityTest {

    private val phone = "AA:BB:CC:DD:EE:01"
    private val tag = "AA:BB:CC:DD:EE:02"

    @Before
    fun setUp() = Fixtures.bluetoothOn()

    @After
    fun tearDown() = Fixtures.clearProcessState()

    /**
     * setup() drives the activity through create, start and resume, so it is showing before any
     * broadcast is sent.
     */
    private fun launch() = Robolectric.buildActivity(AddDeviceActivity::class.java).setup().get()

    private fun AddDeviceActivity.rowNames(container: Int): List<String> {
        // Reads txtPairedName from each child; children lacking it are skipped by mapNotNull.
        val list = findViewById<LinearLayout>(container)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.txtPairedName)?.text?.toString() }
    }

    private fun AddDeviceActivity.tapRow(container: Int, name: String) {
        // Clicks btnRowStart on the first row with that name; first() throws, failing the test,
        // when no row matches.
        val list = findViewById<LinearLayout>(container)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txtPairedName)?.text == name }
            .findViewById<View>(R.id.btnRowStart).performClick()
    }

    private fun AddDeviceActivity.status() = findViewById<TextView>(R.id.txtScanStatus).text.toString()

    /**
     * The previous state is always bonding, so each call reads as the end of a pairing attempt.
     */
    private fun bondChanged(device: BluetoothDevice, state: Int) = Fixtures.broadcast(
        Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state),
    )

    private fun found(device: BluetoothDevice) =
        Fixtures.broadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))

    @Test
    fun tappingATrustedDeviceSavesItAndTakesItOffTheList() {
        // A bonded device appears in the trusted list; tapping it saves it at once, with no
        // confirmation step.
        shadowOf(Fixtures.adapter()).setBondedDevices(setOf(Fixtures.device(phone, "Phone", bonded = true)))
        val activity = launch()
        assertEquals(listOf("Phone"), activity.rowNames(R.id.trustedContainer))

        activity.tapRow(R.id.trustedContainer, "Phone")
        assertEquals("Phone", DeviceStore.find(app, phone)?.name)
        assertEquals(app.getString(R.string.device_added, "Phone"), activity.status())
        assertEquals(emptyList<String>(), activity.rowNames(R.id.trustedContainer))
    }

    @Test
    fun aNearbyDeviceIsSavedOnceBondedAndNotWhenDeclinedOrUnanswered() {
        val activity = launch()
        val nearby = Fixtures.device(phone, "Phone")
        // setCreatedBond(true) makes the shadowed createBond report success, so tapping moves on
        // to waiting for confirmation.
        shadowOf(nearby).setCreatedBond(true)
        found(nearby)
        assertEquals(listOf("Phone"), activity.rowNames(R.id.nearbyContainer))

        activity.tapRow(R.id.nearbyContainer, "Phone")
        assertEquals(app.getString(R.string.confirm_on_device, "Phone"), activity.status())
        // A bond ending in none is read as declined: the status says so and nothing is saved.
        bondChanged(nearby, BluetoothDevice.BOND_NONE)
        assertEquals(app.getString(R.string.confirmation_declined), activity.status())
        assertNull(DeviceStore.find(app, phone))

        activity.tapRow(R.id.nearbyContainer, "Phone")
        // A second tap then a bonded result saves the device and removes its nearby row.
        bondChanged(nearby, BluetoothDevice.BOND_BONDED)
        assertEquals("Phone", DeviceStore.find(app, phone)?.name)
        assertEquals(emptyList<String>(), activity.rowNames(R.id.nearbyContainer))

        val silent = Fixtures.device(tag, "Tag")
        shadowOf(silent).setCreatedBond(true)
        found(silent)
        activity.tapRow(R.id.nearbyContainer, "Tag")
        // With no bond broadcast at all, after Fixtures.idle(31) the timeout status is expected
        // and nothing is saved.
        Fixtures.idle(31)
        assertEquals(app.getString(R.string.confirmation_timeout, "Tag"), activity.status())
        assertNull(DeviceStore.find(app, tag))
    }

    @Test
    fun aTypedAddressIsCheckedThenSavedDirectlyOrThroughConfirmation() {
        Fixtures.device(phone, "Phone", bonded = true)
        shadowOf(Fixtures.device(tag, "Tag")).setCreatedBond(true)
        val activity = launch()
        fun add(address: String, name: String) {
            activity.findViewById<EditText>(R.id.txtManualAddress).setText(address)
            activity.findViewById<EditText>(R.id.txtManualName).setText(name)
            activity.findViewById<View>(R.id.btnAddManual).performClick()
        }

        // Five pairs fail validation, so only a toast appears and nothing is stored.
        add("AA:BB:CC:DD:EE", "Bad")
        assertEquals(app.getString(R.string.invalid_address), ShadowToast.getTextOfLatestToast())
        // The lower-case address is accepted and found again by its upper-case form, since the
        // store normalises.
        add(phone.lowercase(), "My phone")
        assertEquals("My phone", DeviceStore.find(app, phone)?.name)
        // The same address again is refused with a toast, leaving one device saved.
        add(phone, "Again")
        assertEquals(app.getString(R.string.already_added), ShadowToast.getTextOfLatestToast())
        assertEquals(1, DeviceStore.devices(app).size)

        // This address is not bonded, so it goes through confirmation and, once bonded, is saved
        // under the typed name "Keys" rather than the device's own "Tag".
        add(tag, "Keys")
        assertEquals(app.getString(R.string.confirm_on_device, "Keys"), activity.status())
        bondChanged(Fixtures.device(tag, "Tag"), BluetoothDevice.BOND_BONDED)
        assertEquals("Keys", DeviceStore.find(app, tag)?.name)
    }
}
