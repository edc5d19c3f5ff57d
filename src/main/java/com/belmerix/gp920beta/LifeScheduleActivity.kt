/*
 * Shows a one-value form, stores the accepted hour of waking in the profile settings, then closes.
 */
package com.belmerix.gp920beta

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R
import com.belmerix.gp920beta.database.ConfigurationService
import com.belmerix.ui.module.base.showValueForm

/** Asks when the day starts (hour of waking); saving it answers RESULT_OK. */
class LifeScheduleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showValueForm(R.string.life_schedule_title) { value ->
            val hour = value.toInt().takeIf { value == it.toFloat() && it in 0..23 } ?: return@showValueForm
            ConfigurationService.getInstance().setConfig(getString(R.string.config_section_profile),
                getString(R.string.config_name_life_schedule), hour.toString())
            setResult(RESULT_OK)
            finish()
        }
    }
}
