package com.belmerix.gp920beta

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R
import com.belmerix.gp920beta.database.ConfigurationService

/** Asks when the day starts (hour of waking); saving it answers RESULT_OK. */
class LifeScheduleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plain_screen)
        findViewById<TextView>(R.id.textPlainTitle).setText(R.string.life_schedule_title)
        val edit = findViewById<EditText>(R.id.editPlainValue).apply { visibility = View.VISIBLE }
        findViewById<Button>(R.id.btnPlainAction).apply {
            visibility = View.VISIBLE
            setText(R.string.save)
            setOnClickListener {
                val hour = edit.text.toString().toIntOrNull()?.takeIf { it in 0..23 } ?: return@setOnClickListener
                ConfigurationService.getInstance().setConfig(getString(R.string.config_section_profile),
                    getString(R.string.config_name_life_schedule), hour.toString())
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
