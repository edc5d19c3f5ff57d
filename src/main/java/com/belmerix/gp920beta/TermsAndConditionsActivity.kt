/*
 * One plain screen serves both kinds of terms. The isCheckPrivacy extra picks the title and body.
 * The single agree button either records the privacy consent in the profile settings and opens
 * MainActivity, or, for a third-party authorization, only closes.
 */
package com.belmerix.gp920beta

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R
import com.belmerix.gp920beta.database.ConfigurationService
import com.belmerix.ui.module.main.MainActivity

/**
 * Terms to agree to: the privacy policy (TARGET 368, isCheckPrivacy) or a third-party authorization
 * (TARGET 944, its DESCRIPTION). Agreeing to the privacy policy stores it and opens the home screen.
 */
class TermsAndConditionsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plain_screen)
        // A missing extra means the third-party case, whose body is the DESCRIPTION extra and is
        // blank when that extra is absent.
        val isPrivacy = intent.getBooleanExtra("isCheckPrivacy", false)
        findViewById<TextView>(R.id.textPlainTitle).setText(if (isPrivacy) R.string.privacy_policy_title else R.string.third_party_auth_title)
        findViewById<TextView>(R.id.textPlainBody).text =
            if (isPrivacy) getString(R.string.privacy_policy_content) else intent.getStringExtra("DESCRIPTION")
        findViewById<Button>(R.id.btnPlainAction).apply {
            // The action button is made visible here explicitly rather than relying on the
            // layout's default.
            visibility = View.VISIBLE
            setText(R.string.agree)
            setOnClickListener {
                if (isPrivacy) {
                    ConfigurationService.getInstance().setConfig(getString(R.string.config_section_profile),
                        getString(R.string.config_name_privacy_policy_accepted), "true")
                    startActivity(Intent(this@TermsAndConditionsActivity, MainActivity::class.java))
                }
                // Both cases close this screen, and no result is set, so a caller learns nothing
                // from it.
                finish()
            }
        }
    }
}
