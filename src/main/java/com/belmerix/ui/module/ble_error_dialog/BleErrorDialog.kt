package com.belmerix.ui.module.ble_error_dialog

import android.app.Activity
import android.app.AlertDialog
import com.belmerix.R

/** A Bluetooth failure the user has to act on (restart Bluetooth, use the own meter), closed with OK. */
class BleErrorDialog(activity: Activity, message: String) : AlertDialog(activity) {
    init {
        setTitle(R.string.pair_fail)
        setMessage(message)
        setButton(BUTTON_POSITIVE, activity.getString(R.string.ok)) { _, _ -> }
    }
}
