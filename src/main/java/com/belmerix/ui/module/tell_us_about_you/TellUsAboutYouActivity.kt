package com.belmerix.ui.module.tell_us_about_you

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R
import com.belmerix.gp920beta.authorization.AccountStatus
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.gp920beta.networks.callbacks.AccountCallback
import com.belmerix.ui.module.main.MainActivity
import com.belmerix.ui.module.tell_us_about_you.model.IntentTellUsAboutYouData
import java.io.File

/** The last sign-up step: shows who signs up; continue registers the account with the server, signs it in, uploads the picked avatar and opens the home screen. */
class TellUsAboutYouActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tell_us_about_you)
        val data = intent.getSerializableExtra(DATA) as IntentTellUsAboutYouData
        findViewById<TextView>(R.id.textTellUsAboutYouName).text = getString(R.string.tell_us_about_you_name, data.name)
        val button = findViewById<Button>(R.id.btnTellUsAboutYouContinue)
        button.setOnClickListener {
            button.isEnabled = false
            NetworkController.getInstance().register(data, object : AccountCallback.Listener {
                override fun onSignedIn(uid: Long, name: String) = runOnUiThread {
                    AccountStatus.signIn(this@TellUsAboutYouActivity, uid, data.account, name)
                    if (data.imageUri.isNotEmpty()) NetworkController.getInstance().uploadAvatar(File(Uri.parse(data.imageUri).path!!))
                    // sign-in waits under this screen: home starts a task of its own
                    startActivity(Intent(this@TellUsAboutYouActivity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                }

                override fun onFail(errMsg: String?, verifyCode: String) = runOnUiThread {
                    button.isEnabled = true
                    findViewById<TextView>(R.id.textTellUsAboutYouMessage).text = getString(R.string.register_failed, errMsg)
                }
            })
        }
    }

    companion object {
        private const val DATA = "data"

        @JvmStatic
        fun intentFromEnterNameActivity(activity: Activity, data: IntentTellUsAboutYouData) =
            activity.startActivity(Intent(activity, TellUsAboutYouActivity::class.java).putExtra(DATA, data))
    }
}
