package com.belmerix.ui.module.verify_original_phone_number

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R
import com.belmerix.gp920beta.utilities.PhoneHelper

/** Moving a meter from the account it is bound to (extra account) starts by verifying that account's phone number. */
class VerifyOriginalPhoneNumberActivity : AppCompatActivity() {

    companion object {
        fun intent(activity: Activity, account: String?, device: String?) {
            activity.startActivity(Intent(activity, VerifyOriginalPhoneNumberActivity::class.java)
                .putExtra("account", account).putExtra("device", device))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plain_screen)
        val account = PhoneHelper(this).formatMaskPhoneNumber(intent.getStringExtra("account"), true)
        findViewById<TextView>(R.id.textPlainTitle).text =
            getString(R.string.verify_original_phone_number_title, account, intent.getStringExtra("device"))
    }
}
