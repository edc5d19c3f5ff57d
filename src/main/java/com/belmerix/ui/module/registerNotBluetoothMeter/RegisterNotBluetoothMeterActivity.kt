package com.belmerix.ui.module.registerNotBluetoothMeter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R

/** Warranty registration of a meter without Bluetooth (Taiwan), reached from the pairing screen. */
class RegisterNotBluetoothMeterActivity : AppCompatActivity() {

    companion object {
        fun intent(activity: Activity) {
            activity.startActivity(Intent(activity, RegisterNotBluetoothMeterActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plain_screen)
        findViewById<TextView>(R.id.textPlainTitle).setText(R.string.register_not_bluetooth_meter_title)
    }
}
