package com.belmerix.ui.module.newGlucose

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R
import com.belmerix.gp920beta.database.dao.GlucoseRecordDAO
import com.belmerix.gp920beta.models.GlucoseRecordEntity
import com.belmerix.gp920beta.utilities.DateFormatTools
import com.belmerix.gp920beta.utilities.Profile
import java.util.UUID

/** Manual glucose entry: the value (mg/dL) is stored as a reading of now, not yet synced. */
class NewGlucoseResultActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plain_screen)
        findViewById<TextView>(R.id.textPlainTitle).setText(R.string.new_glucose_title)
        val edit = findViewById<EditText>(R.id.editPlainValue).apply { visibility = View.VISIBLE }
        findViewById<Button>(R.id.btnPlainAction).apply {
            visibility = View.VISIBLE
            setText(R.string.save)
            setOnClickListener {
                val value = edit.text.toString().toFloatOrNull() ?: return@setOnClickListener
                GlucoseRecordDAO(this@NewGlucoseResultActivity).saveRecord(GlucoseRecordEntity(
                    Profile.getInstance(this@NewGlucoseResultActivity).uid, "", value.toInt(),
                    DateFormatTools.getCurrentDateTime(), 0, 0, UUID.randomUUID().toString(), 0))
                finish()
            }
        }
    }
}
