package com.belmerix.ui.module.inputHba1c

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R
import com.belmerix.database.data_source.NewHbA1cRecordDataSource
import com.belmerix.database.entity.HbA1cRecord
import com.belmerix.gp920beta.utilities.DateFormatTools
import java.util.UUID

/** Manual HbA1c entry: the value (%) is stored as a manual result of now, not yet synced. */
class InputHbA1cActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun intent(activity: Activity) {
            activity.startActivity(Intent(activity, InputHbA1cActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plain_screen)
        findViewById<TextView>(R.id.textPlainTitle).setText(R.string.new_hba1c_title)
        val edit = findViewById<EditText>(R.id.editPlainValue).apply { visibility = View.VISIBLE }
        findViewById<Button>(R.id.btnPlainAction).apply {
            visibility = View.VISIBLE
            setText(R.string.save)
            setOnClickListener {
                val value = edit.text.toString().toFloatOrNull() ?: return@setOnClickListener
                val record = HbA1cRecord(UUID.randomUUID().toString(), DateFormatTools.getCurrentUTC(), value, "", 1, 0)
                NewHbA1cRecordDataSource.getInstance().save(listOf(record)) { finish() }
            }
        }
    }
}
