/*
 * Drives the per-device settings screen through Robolectric. Each test stores devices with
 * Fixtures, launches the activity for one address through its EXTRA_ADDRESS extra and clicks its
 * views. It then checks the outcome in DeviceStore, the latest toast and the players Fixtures
 * records. Sound choices go through chooseSound, which opens the sound dialog and clicks a list
 * position, so these tests depend on the order of that list. Alert and link state kept in the
 * process is wiped after every test by tearDown.
 */
package com.example.bluetoothalert.wear

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.RingtoneManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.example.bluetoothalert.core.AlertSound
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.MonitoredDevice
import com.example.bluetoothalert.wear.Fixtures.app
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class DeviceSettingsActivityTest {

    /**
     * The same address is used to save the device and to open its settings, so the screen's lookup
     * finds it.
     */
    private val phone = "AA:BB:CC:DD:EE:01"

    @After
    fun tearDown() = Fixtures.clearProcessState()

    /**
     * setup() runs the activity through create, start and resume, so a finish() or toast made
     * while starting is visible as soon as launch returns.
     */
    private fun launch(address: String) = Robolectric.buildActivity(
        DeviceSettingsActivity::class.java,
        Intent(app, DeviceSettingsActivity::class.java).putExtra(DeviceSettingsActivity.EXTRA_ADDRESS, address),
    ).setup().get()

    private fun chooseSound(activity: DeviceSettingsActivity, index: Int) {
        activity.findViewById<View>(R.id.btnAlertSound).performClick()
        // The click is expected to open an AlertDialog; the cast fails the test if no dialog, or
        // another type, is shown.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicks a list entry by position: in these tests position 1 picks the notification tone
        // and position 3 opens the custom-tone picker.
        dialog.listView.performItemClick(null, index, 0)
    }

    @Test
    fun settingsAreSavedAndTheChosenSoundPreviewed() {
        // soundOn makes the default tones playable and starts recording created players, without
        // which the preview could not be seen through Fixtures.playing.
        Fixtures.soundOn()
        Fixtures.save(phone, "Phone")
        val activity = launch(phone)
        // The spaces are typed on purpose: the saved name is expected trimmed to "Work phone".
        activity.findViewById<EditText>(R.id.txtDeviceNameInput).setText(" Work phone ")
        activity.findViewById<SwitchCompat>(R.id.swVibration).isChecked = false
        // The seek bar holds an index into CHECK_INTERVAL_STEPS, not seconds, so the index of 120
        // is set and 120 seconds is expected in the saved device.
        activity.findViewById<SeekBar>(R.id.seekCheckInterval).progress = MonitoredDevice.CHECK_INTERVAL_STEPS.indexOf(120)
        chooseSound(activity, 1)
        activity.findViewById<View>(R.id.btnSoundPreview).performClick()
        // Exactly one player must be playing, on the default notification URI, which matches the
        // sound picked at position 1.
        assertEquals(listOf(Fixtures.tone(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))), Fixtures.playing())
        activity.findViewById<View>(R.id.btnSaveDevice).performClick()

        // find gives null for an unsaved address, so !! turns a missing save into a test failure.
        val saved = DeviceStore.find(app, phone)!!
        assertEquals(MonitoredDevice(phone, "Work phone", vibrationEnabled = false,
            alertSound = AlertSound.NOTIFICATION, checkIntervalSeconds = 120), saved)
        assertEquals(app.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPickedToneIsKeptAsTheCustomSound() {
        Fixtures.save(phone, "Phone")
        // A fake picker activity is registered so the ringtone-picker intent resolves to something
        // the activity can start.
        val picker = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "tones"; name = "Picker" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RingtoneManager.ACTION_RINGTONE_PICKER), picker)
        val activity = launch(phone)
        chooseSound(activity, 3)
        // Position 3 is expected to start the picker for a result; the recorded request is read
        // back so the reply is delivered against its request code.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The reply carries the picked tone URI under EXTRA_RINGTONE_PICKED_URI, as the system
        // picker returns it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/tone/7")))
        activity.findViewById<View>(R.id.btnSaveDevice).performClick()

        val saved = DeviceStore.find(app, phone)!!
        assertEquals(AlertSound.CUSTOM, saved.alertSound)
        // The picked URI is stored as a string next to the CUSTOM choice.
        assertEquals("content://media/tone/7", saved.alertSoundUri)
    }

    @Test
    fun anUnknownAddressClosesTheScreen() {
        // Nothing is saved under this address, so the screen is expected to toast device_not_found
        // and finish straight away.
        val activity = launch(phone)
        assertEquals(app.getString(R.string.device_not_found), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun removingTheLastDeviceStopsTheMonitor() {
        Fixtures.save(phone, "Phone")
        Fixtures.save("AA:BB:CC:DD:EE:02", "Tag")
        // Monitoring is switched on so the test can see whether removing a device turns it off.
        DeviceStore.setMonitoring(app, true)
        launch(phone).findViewById<View>(R.id.btnRemoveDeviceBottom).performClick()
        assertNull(DeviceStore.find(app, phone))
        // One device is still saved, so monitoring stays on after the first removal.
        assertTrue(DeviceStore.isMonitoring(app))

        launch("AA:BB:CC:DD:EE:02").findViewById<View>(R.id.btnRemoveDeviceBottom).performClick()
        assertTrue(DeviceStore.devices(app).isEmpty())
        assertFalse(DeviceStore.isMonitoring(app))
        // Removing the last device also stops BluetoothMonitorService; nextStoppedService reads
        // the stop Robolectric recorded.
        assertEquals(BluetoothMonitorService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(app.getString(R.string.device_removed), ShadowToast.getTextOfLatestToast())
    }
}
