/*
 * Declares the contract for the blood pressure entry screen: the presenter takes input checks,
 * saves and Bluetooth scan or connection requests, and answers only through the view's callbacks.
 */
package com.belmerix.ui.module.input_blood_pressure

import android.bluetooth.BluetoothDevice

import com.belmerix.database.entity.health_data.HealthData

interface InputBloodPressureContract {

    interface View {
        fun onInputNotInRange()
        fun onValidate()
        fun showInputWarning()
        fun onCheckBle(enabled: Boolean)
        fun onCheckGps(enabled: Boolean)
        fun onSaveSuccess()
        fun onSaveError()
    }

    interface Presenter {
        /**
         * Results come back through onValidate, showInputWarning or onInputNotInRange.
         */
        fun validateInput(sbp: Int, dbp: Int, heartRate: Int)
        fun saveHealthData(healthData: HealthData)
        fun checkBle()
        fun checkGPS()

        fun startScan()
        fun stopScan()
        fun connect(device: BluetoothDevice)
        fun disconnect()
    }
}
