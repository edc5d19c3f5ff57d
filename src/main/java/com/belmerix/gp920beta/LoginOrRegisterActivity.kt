/*
 * Signs in with the typed account through NetworkController and routes by the callback. onSignedIn
 * stores the profile through AccountStatus.signIn and replaces this screen with MainActivity.
 * onFail either shows the server's error or passes the account, dial code, digits and verify code
 * to EnterNameActivity. Those same extras come back with newUser set, and then prefill the field
 * and the message.
 */
package com.belmerix.gp920beta

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R
import com.belmerix.gp920beta.authorization.AccountStatus
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.gp920beta.networks.callbacks.AccountCallback
import com.belmerix.ui.module.main.MainActivity
import com.belmerix.utils.CountryConfig

/**
 * Stand-in for the sign-in screen (sign-in is not rebuilt): the phone number typed in is signed in
 * through the server; a registered account is signed in and goes home, one not registered yet goes
 * on to sign up in EnterNameActivity. Coming back from sign-up it shows what EnterNameActivity handed back.
 */
class LoginOrRegisterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_or_register)
        val edit = findViewById<EditText>(R.id.editLoginOrRegisterAccount)
        val message = findViewById<TextView>(R.id.textLoginOrRegisterMessage)
        // Without newUser the screen starts empty; numeric extras that are missing show as 0.
        if (intent.getBooleanExtra("newUser", false)) {
            edit.setText(intent.getStringExtra("account"))
            message.text = getString(R.string.login_or_register_back_from_sign_up, intent.getStringExtra("account"),
                intent.getIntExtra("dialCode", 0), intent.getLongExtra("nationalNumber", 0), intent.getStringExtra("verifyCode"))
        }
        val button = findViewById<Button>(R.id.btnLoginOrRegisterSignIn)
        button.setOnClickListener {
            val account = edit.text.toString().trim()
            if (account.isEmpty()) return@setOnClickListener
            // Blocks a second request while one is pending; only onFail enables the button again,
            // since success finishes the screen.
            button.isEnabled = false
            NetworkController.getInstance().signIn(account, object : AccountCallback.Listener {
                // The callbacks move to the UI thread because they touch views and start
                // activities.
                override fun onSignedIn(uid: Long, name: String) = runOnUiThread {
                    AccountStatus.signIn(this@LoginOrRegisterActivity, uid, account, name)
                    startActivity(Intent(this@LoginOrRegisterActivity, MainActivity::class.java))
                    finish()
                }

                override fun onFail(errMsg: String?, verifyCode: String) = runOnUiThread {
                    button.isEnabled = true
                    // An empty verify code is an ordinary failure; a non-empty one sends the
                    // account on to sign-up.
                    if (verifyCode.isEmpty()) {
                        message.text = getString(R.string.login_or_register_failed, errMsg)
                    } else {
                        startActivity(Intent(this@LoginOrRegisterActivity, EnterNameActivity::class.java)
                            .putExtra("account", account)
                            .putExtra("dialCode", CountryConfig.getInstance().dialCode)
                            .putExtra("nationalNumber", account.filter { it.isDigit() }.toLongOrNull() ?: 0L)
                            .putExtra("verifyCode", verifyCode))
                    }
                }
            })
        }
    }
}
