package com.belmerix.ui.module.launcherScreen

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.gp920beta.LoginOrRegisterActivity
import com.belmerix.gp920beta.authorization.AccountStatus
import com.belmerix.ui.module.main.MainActivity

/** The app's start: the home screen when an account is signed in, else sign-in. */
class LauncherScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = if (AccountStatus.getInstance(this).isLogin()) {
            // A notification's extras travel in its "broadcast" bundle; the home screen reads them as plain extras.
            Intent(this, MainActivity::class.java).apply {
                intent.extras?.let { putExtras(it) }
                intent.getBundleExtra("broadcast")?.let { putExtras(it) }
            }
        } else {
            Intent(this, LoginOrRegisterActivity::class.java)
        }
        startActivity(next)
        finish()
    }
}
