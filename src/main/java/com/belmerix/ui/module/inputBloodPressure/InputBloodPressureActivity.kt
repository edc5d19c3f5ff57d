/*
 * Takes a blood-pressure reading, typed in or filled in by a Bluetooth meter, and saves it through
 * the presenter. validate sends the field values to the presenter, which answers with onValidate,
 * showInputWarning or onInputNotInRange. Only the first two lead to save, and the warning saves
 * only after the user confirms. With the sync extra set, checkBle, checkGPS and startScan follow
 * one another through the presenter's callbacks. The meter's values land in the fields and are
 * validated just like a tap on Save.
 */
package com.belmerix.ui.module.inputBloodPressure

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.GP920Application
import com.belmerix.R
import com.belmerix.ble.bpm.BloodPressureBleManager
import com.belmerix.ble.scan.BluetoothScanner
import com.belmerix.database.entity.health_data.HealthData
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.gp920beta.utilities.DateFormatTools
import com.belmerix.ui.module.input_blood_pressure.InputBloodPressureContract
import com.belmerix.ui.module.input_blood_pressure.InputBloodPressurePresenter
import com.belmerix.utils.showWithScreenWidth
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanResult

/**
 * Manual blood-pressure entry (systolic, diastolic, pulse), one record a minute. Started with
 * isSync it first checks Bluetooth and GPS and scans for the blood-pressure meter.
 */
class InputBloodPressureActivity : AppCompatActivity(), InputBloodPressureContract.View {

    companion object {
        private const val IS_SYNC = "IS_SYNC"
        private const val BLE_REQUEST_CODE = 1

        /**
         * Starts the screen for a result; the caller gets RESULT_OK only after a successful save
         * (onSaveSuccess), and isSync false skips the whole Bluetooth flow.
         */
        fun intent(activity: Activity, isSync: Boolean, requestCode: Int) {
            activity.startActivityForResult(
                Intent(activity, InputBloodPressureActivity::class.java).putExtra(IS_SYNC, isSync), requestCode)
        }
    }

    private lateinit var presenter: InputBloodPressureContract.Presenter
    private lateinit var editSystolic: EditText
    private lateinit var editDiastolic: EditText
    private lateinit var editPulse: EditText
    private lateinit var textStatus: TextView

    /**
     * Advertisers whose scan record lacks the meter's service UUID are ignored; the first match
     * stops the scan, then connects to that device and shows its name in the status line.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (result.scanRecord?.serviceUuids?.contains(BloodPressureBleManager.SERVICE) != true) return
            presenter.stopScan()
            presenter.connect(result.device)
            textStatus.text = "${getString(R.string.connecting)} ${result.device.name}"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_blood_pressure)
        editSystolic = findViewById(R.id.editInputBloodPressureSystolic)
        editDiastolic = findViewById(R.id.editInputBloodPressureDiastolic)
        editPulse = findViewById(R.id.editInputBloodPressurePulse)
        textStatus = findViewById(R.id.textInputBloodPressureStatus)
        // The meter's callback writes its three values into the fields and calls validate, so a
        // meter reading takes the same path to saving as a typed one.
        val bleManager = BloodPressureBleManager(this) { systolic, diastolic, pulse ->
            editSystolic.setText("$systolic")
            editDiastolic.setText("$diastolic")
            editPulse.setText("$pulse")
            validate()
        }
        presenter = InputBloodPressurePresenter(this, GP920Application.getDatabaseManager(),
            NetworkController.getInstance(), bleManager, BluetoothScanner(scanCallback))

        findViewById<TextView>(R.id.btnInputBloodPressureSave).setOnClickListener { validate() }
        if (intent.getBooleanExtra(IS_SYNC, false)) {
            presenter.checkBle()
        }
    }

    /**
     * A blank or non-numeric field counts as 0, e.g. "12a" gives 0, and that 0 is what
     * validateInput and saveHealthData receive.
     */
    private fun EditText.number() = text.toString().toIntOrNull() ?: 0

    private fun validate() = presenter.validateInput(editSystolic.number(), editDiastolic.number(), editPulse.number())

    /**
     * The fields are read again here rather than reusing the validated values, and the record is
     * stamped with the current date and time.
     */
    private fun save() {
        presenter.saveHealthData(HealthData(editSystolic.number(), editDiastolic.number(), editPulse.number(),
            DateFormatTools.getCurrentDateTime()))
    }

    override fun onValidate() = save()

    /**
     * Confirm saves anyway; the negative button only closes the dialog and leaves the entries in
     * place for editing.
     */
    override fun showInputWarning() {
        AlertDialog.Builder(this).setMessage(R.string.input_blood_pressure_warning)
            .setPositiveButton(R.string.confirm_save) { _, _ -> save() }
            .setNegativeButton(R.string.give_up_save, null)
            .showWithScreenWidth(this)
    }

    override fun onInputNotInRange() {
        Toast.makeText(this, R.string.input_blood_pressure_not_in_range, Toast.LENGTH_SHORT).show()
    }

    override fun onSaveSuccess() {
        setResult(RESULT_OK)
        finish()
    }

    override fun onSaveError() {
        Toast.makeText(this, R.string.input_blood_pressure_save_error, Toast.LENGTH_SHORT).show()
    }

    /**
     * With Bluetooth off, the system enable request opens; onActivityResult runs checkBle again
     * only when the user turned Bluetooth on, otherwise the flow stops there.
     */
    override fun onCheckBle(enabled: Boolean) {
        if (enabled) {
            presenter.checkGPS()
        } else {
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BLE_REQUEST_CODE)
        }
    }

    /**
     * With GPS on, the status shows the search and the scan starts; with it off, the dialog offers
     * the system location settings.
     */
    override fun onCheckGps(enabled: Boolean) {
        if (enabled) {
            textStatus.setText(R.string.searching_for_meter)
            presenter.startScan()
        } else {
            AlertDialog.Builder(this).setMessage(R.string.bluetooth_with_locate_premission)
                .setPositiveButton(R.string.setting) { _, _ -> startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                .setNegativeButton(R.string.cancel, null)
                .showWithScreenWidth(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == BLE_REQUEST_CODE && resultCode == RESULT_OK) {
            presenter.checkBle()
        }
    }

    /**
     * Stops any scan and drops the meter link, so neither outlives the screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.stopScan()
        presenter.disconnect()
    }
}
