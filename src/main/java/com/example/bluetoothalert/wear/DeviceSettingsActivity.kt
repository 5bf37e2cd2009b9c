/*
 * Edits the settings of one monitored device, found through the address passed in `EXTRA_ADDRESS`.
 * `onCreate` loads the device from `DeviceStore`, fills the views and wires the listeners. The
 * sound choice is held in `selectedSound` and `selectedSoundUri`, which the chooser dialog or the
 * ringtone picker result updates; nothing is stored until `save`. `save` writes an edited copy
 * back with `DeviceStore.upsert`. `remove` deletes the device and stops `BluetoothMonitorService`
 * once no devices remain.
 */
package com.example.bluetoothalert.wear

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.example.bluetoothalert.core.AlertReaction
import com.example.bluetoothalert.core.AlertSound
import com.example.bluetoothalert.core.DeviceStore
import com.example.bluetoothalert.core.LocaledActivity
import com.example.bluetoothalert.core.MonitoredDevice

/**
 * Detailed settings for a single monitored device.
 */
class DeviceSettingsActivity : LocaledActivity() {

    /**
     * Assigned in onCreate only after the lookup succeeds. If the lookup fails, the activity
     * finishes before this field or the view fields below are set.
     */
    private lateinit var device: MonitoredDevice
    private lateinit var nameField: EditText
    private lateinit var swSound: SwitchCompat
    private lateinit var swVibration: SwitchCompat
    private lateinit var addressView: TextView
    private lateinit var seekCheckInterval: SeekBar
    private lateinit var txtCheckInterval: TextView
    private lateinit var btnAlertSound: Button
    private lateinit var btnSoundPreview: Button

    // Sound selection state
    private var selectedSound: AlertSound = AlertSound.ALARM
    /**
     * Only meaningful while `selectedSound` is CUSTOM. The chooser resets it to null whenever a
     * built-in sound is picked.
     */
    private var selectedSoundUri: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_settings)
        padForRoundScreen()

        // A missing extra or an unknown address both give null here. The early return keeps the
        // rest of onCreate from touching the unset lateinit fields.
        val address = intent.getStringExtra(EXTRA_ADDRESS)
        val found = address?.let { DeviceStore.find(this, it) }
        if (found == null) {
            toast(getString(R.string.device_not_found))
            finish()
            return
        }
        device = found

        nameField = findViewById(R.id.txtDeviceNameInput)
        swSound = findViewById(R.id.swSound)
        swVibration = findViewById(R.id.swVibration)
        addressView = findViewById(R.id.txtDeviceAddress)
        seekCheckInterval = findViewById(R.id.seekCheckInterval)
        txtCheckInterval = findViewById(R.id.txtCheckInterval)
        btnAlertSound = findViewById(R.id.btnAlertSound)
        btnSoundPreview = findViewById(R.id.btnSoundPreview)

        addressView.text = device.address
        nameField.setText(device.name)
        swSound.isChecked = device.soundEnabled
        swVibration.isChecked = device.vibrationEnabled

        // Initialize sound selection
        selectedSound = device.alertSound
        selectedSoundUri = device.alertSoundUri
        updateSoundButton()

        // Alert sound picker
        btnAlertSound.setOnClickListener { showSoundChooser() }

        // Preview button
        btnSoundPreview.setOnClickListener {
            // Plays the unsaved selection rather than the stored device values, so the user hears
            // a choice before saving it.
            AlertReaction.playSound(this, device.address, selectedSound, selectedSoundUri, false)
        }

        // Enable/disable buttons based on sound toggle
        swSound.setOnCheckedChangeListener { _, _ -> updateSoundButton() }

        // Progress maps one-to-one onto step indices; with five steps, for example, progress runs
        // from 0 to 4.
        seekCheckInterval.max = MonitoredDevice.CHECK_INTERVAL_STEPS.size - 1
        // The stored seconds are first snapped to the nearest step, so a value that is not in the
        // list still gets a position.
        seekCheckInterval.progress = checkIntervalStepIndex(device.checkIntervalSeconds)
        updateCheckIntervalLabel()
        seekCheckInterval.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only the label is refreshed here; the chosen interval is read from the seek bar
                // again when saving.
                updateCheckIntervalLabel()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })

        findViewById<Button>(R.id.btnSaveDevice).setOnClickListener { save() }
        findViewById<Button>(R.id.btnRemoveDeviceBottom).setOnClickListener { remove() }
    }

    private fun updateCheckIntervalLabel() {
        txtCheckInterval.text = getString(R.string.check_interval_label, selectedCheckInterval())
    }

    // ── Sound chooser ─────────────────────────────────────────────────────

    private fun updateSoundButton() {
        // The label is still updated while sound is switched off, so the disabled buttons keep
        // showing the current choice.
        val label = soundLabel(selectedSound, selectedSoundUri)
        btnAlertSound.text = label
        val enabled = swSound.isChecked
        btnAlertSound.isEnabled = enabled
        btnSoundPreview.isEnabled = enabled
    }

    private fun showSoundChooser() {
        val options = mutableListOf(AlertSound.ALARM, AlertSound.NOTIFICATION, AlertSound.RINGTONE)
        // CUSTOM is offered only when some activity can handle the picker intent, which is why the
        // later `!!` on the same call can be relied on.
        val pickerAvailable = ringtonePickerIntent() != null
        if (pickerAvailable) options += AlertSound.CUSTOM
        val labelList = options.map { soundLabel(it, selectedSoundUri) }.toTypedArray()
        // If the current sound is not among the options, such as CUSTOM with no picker available,
        // the first entry is preselected.
        val current = options.indexOf(selectedSound).takeIf { it >= 0 } ?: 0
        AlertDialog.Builder(this)
            .setTitle(R.string.alert_sound_pick)
            .setSingleChoiceItems(labelList, current) { dialog, which ->
                dialog.dismiss()
                val chosen = options[which]
                // Picking CUSTOM changes nothing until the picker returns a URI, so cancelling the
                // picker keeps the previous choice.
                if (chosen == AlertSound.CUSTOM) {
                    startActivityForResult(ringtonePickerIntent()!!, REQUEST_RINGTONE)
                } else {
                    selectedSound = chosen
                    selectedSoundUri = null
                    updateSoundButton()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun soundLabel(sound: AlertSound, uri: String?): String = when (sound) {
        AlertSound.ALARM -> getString(R.string.alert_sound_alarm)
        AlertSound.NOTIFICATION -> getString(R.string.alert_sound_notification)
        AlertSound.RINGTONE -> getString(R.string.alert_sound_ringtone)
        // Uses the picked ringtone's title when it can be read, and otherwise falls back to the
        // generic label.
        AlertSound.CUSTOM -> pickedSoundTitle(uri) ?: getString(R.string.alert_sound_other_label)
    }

    private fun pickedSoundTitle(uri: String?): String? {
        if (uri.isNullOrBlank()) return null
        // Parse or lookup failures become null, so a bad stored URI only costs the displayed
        // title.
        return try { RingtoneManager.getRingtone(this, Uri.parse(uri))?.getTitle(this) }
        catch (e: Exception) { null }
    }

    private fun ringtonePickerIntent(): Intent? {
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                getString(R.string.alert_sound_pick))
        }
        // Returns null when no installed activity resolves the picker intent.
        return if (intent.resolveActivity(packageManager) != null) intent else null
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_RINGTONE) {
            if (resultCode == RESULT_OK) {
                // On API 33 and later, the typed overload is used. Older versions need the untyped
                // call, which is deprecated, hence the suppression.
                val uri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
                else
                    data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                // A result without a URI leaves the previous selection unchanged.
                if (uri != null) {
                    selectedSound = AlertSound.CUSTOM
                    selectedSoundUri = uri.toString()
                    updateSoundButton()
                }
            }
            // Returns so that this request code is never passed on to the superclass.
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun checkIntervalStepIndex(seconds: Int): Int {
        val steps = MonitoredDevice.CHECK_INTERVAL_STEPS
        // If the nearest step is missing from the list, indexOf gives -1, and the clamp turns that
        // into position 0.
        return steps.indexOf(MonitoredDevice.nearestCheckIntervalStep(seconds))
            .coerceIn(0, steps.size - 1)
    }

    private fun selectedCheckInterval(): Int {
        val steps = MonitoredDevice.CHECK_INTERVAL_STEPS
        // The clamp keeps the array index in range whatever progress value the seek bar reports.
        return steps[seekCheckInterval.progress.coerceIn(0, steps.size - 1)]
    }

    private fun save() {
        // Lets MonitoredDevice settle the stored sound from the chosen pair. The URI is kept only
        // if the result is CUSTOM.
        val finalSound = MonitoredDevice.playableSound(selectedSound, selectedSoundUri)
        // The copy keeps every field not listed from the loaded device. A name that is blank after
        // trimming falls back to the address.
        val updated = device.copy(
            name = nameField.text?.toString()?.trim()
                .orEmpty().ifEmpty { device.address },
            soundEnabled = swSound.isChecked,
            alertSound = finalSound,
            alertSoundUri = if (finalSound == AlertSound.CUSTOM) selectedSoundUri else null,
            vibrationEnabled = swVibration.isChecked,
            checkIntervalSeconds = selectedCheckInterval()
        )
        DeviceStore.upsert(this, updated)
        toast(getString(R.string.settings_saved))
        finish()
    }

    private fun remove() {
        // Deletes the device by address before the list is re-read below, so the emptiness check
        // already sees the removal.
        DeviceStore.remove(this, device.address)
        // Stop the service when no devices are left to watch.
        if (DeviceStore.devices(this).isEmpty()) BluetoothMonitorService.stop(this)
        toast(getString(R.string.device_removed))
        finish()
    }

    private fun toast(message: String) =
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    private fun padForRoundScreen() {
        // Square screens keep the layout's own padding.
        if (!resources.configuration.isScreenRound) return
        val box = findViewById<LinearLayout>(R.id.contentBox) ?: return
        // Converts 16 dp to pixels; at a density of 2.0 that adds 32 px to both the start and end
        // padding.
        val extra = (16 * resources.displayMetrics.density).toInt()
        box.setPadding(box.paddingStart + extra, box.paddingTop,
            box.paddingEnd + extra, box.paddingBottom)
    }

    companion object {
        const val EXTRA_ADDRESS = "device_address"
        /**
         * Ties the picker's result to the branch in onActivityResult.
         */
        private const val REQUEST_RINGTONE = 4711
    }
}
