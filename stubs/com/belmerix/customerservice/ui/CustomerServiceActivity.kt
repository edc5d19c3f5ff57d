// Stand-in for the customer-service chat screen (the chat service is not rebuilt): it signs the
// account in to CustomerServiceManager and shows whose chat this is.
package com.belmerix.customerservice.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R
import com.belmerix.customerservice.cs.CustomerServiceManager

class CustomerServiceActivity : AppCompatActivity() {

    companion object {
        fun intent(activity: Activity, account: String) {
            activity.startActivity(Intent(activity, CustomerServiceActivity::class.java).putExtra("account", account))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_info)
        CustomerServiceManager.login(intent.getStringExtra("account") ?: "")
        findViewById<TextView>(R.id.textServiceInfoMessage).text =
            getString(R.string.customer_service_chat, CustomerServiceManager.account)
    }
}
