/*
 * Validates manually entered blood pressure readings, stores at most one per minute slot and
 * uploads it, and passes Bluetooth scan and connection requests to the injected scanner and
 * manager. Every outcome reaches the view through a callback, never a return value. A save runs as
 * nested callbacks: a lookup by minute, then an insert, then the upload and the success notice.
 */
package com.belmerix.ui.module.input_blood_pressure

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.location.LocationManager
import android.util.Log

import com.belmerix.GP920Application
import com.belmerix.ble.base.BleManager
import com.belmerix.ble.scan.BluetoothScanner
import com.belmerix.database.IDatabaseManager
import com.belmerix.database.entity.health_data.HealthData
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.utils.Logger
import com.belmerix.utils.LoggerType

class InputBloodPressurePresenter(
    private val view: InputBloodPressureContract.View,
    private val databaseManager: IDatabaseManager,
    private val networkController: NetworkController,
    private val bleManager: BleManager,
    private val bleScanner: BluetoothScanner
) : InputBloodPressureContract.Presenter {

    /**
     * Inclusive bounds used by validateInput; for example, an sbp of 250 passes but 251 does not.
     */
    private val sbpRange = 40..250
    private val dbpRange = 15..200
    private val heartRateRange = 40..220

    companion object {
        private val TAG = InputBloodPressurePresenter::class.java.simpleName
    }

    override fun checkBle() {
        onAppendPairLog("checkBle")
        // getDefaultAdapter returns null on a device without Bluetooth, and that case is reported
        // the same as Bluetooth being off.
        BluetoothAdapter.getDefaultAdapter()?.let {
            if (it.isEnabled) {
                view.onCheckBle(true)
            } else {
                view.onCheckBle(false)
            }
        } ?: run {
            view.onCheckBle(false)
        }
    }

    override fun checkGPS() {
        onAppendPairLog("checkGPS")
        val manager = GP920Application.getInstance()
            .getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider is checked; other location providers being on does not count.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            view.onCheckGps(true)
        } else {
            view.onCheckGps(false)
        }
    }

    override fun startScan() {
        Log.d(TAG, "startScan: ")
        bleScanner.startScan()
    }

    override fun stopScan() {
        Log.d(TAG, "stopScan: ")
        bleScanner.stopScan()
    }

    override fun connect(device: BluetoothDevice) {
        bleManager.connect(device)
    }

    override fun disconnect() {
        bleManager.disconnect()
    }

    override fun validateInput(sbp: Int, dbp: Int, heartRate: Int) {
        // A heart rate of 0 is accepted alongside the valid range
        if (sbp in sbpRange && dbp in dbpRange && (heartRate in heartRateRange || heartRate == 0)) {
            // Example: 120/80 with heart rate 0 reaches onValidate; 80/80 is in range but fails
            // sbp > dbp, so it warns; an sbp of 260 fails the range test.
            if (sbp > dbp) {
                view.onValidate()
            } else {
                view.showInputWarning()
            }
        } else {
            view.onInputNotInRange()
        }
    }

    override fun saveHealthData(healthData: HealthData) {
        // A stored record in the same minute counts as a duplicate, so the save is refused with
        // onSaveError and nothing is inserted or uploaded.
        databaseManager.queryHealthDataByCreateTimeForMinute(healthData.createTimeForMinute) {
            it?.let {
                view.onSaveError()
            } ?: run {
                databaseManager.insertHealthData(healthData) {
                    // Upload and success run only inside the insert callback, so the record is
                    // stored before it is sent.
                    networkController.healthDataUpload(healthData)
                    view.onSaveSuccess()
                }
            }
        }
    }

    private fun onAppendPairLog(log: String) {
        Logger.appendLog(LoggerType.Debug, TAG, log)
    }
}
