package com.belmerix.ui.module.glucoseResultInformation

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.belmerix.R
import com.belmerix.gp920beta.database.dao.GlucoseRecordDAO
import com.belmerix.gp920beta.database.tables.GlucoseRecord
import com.belmerix.gp920beta.utilities.DateFormatTools

/** One stored reading, named by its id in the int extra GlucoseRecord.ID. */
class GlucoseResultInformationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_glucose_result_information)
        val record = GlucoseRecordDAO(this).getRecordById(intent.getIntExtra(GlucoseRecord.ID, 0)) ?: return
        val mark = when (record.mark) {
            1 -> getString(R.string.logbook_before_meal)
            2 -> getString(R.string.logbook_after_meal)
            else -> ""
        }
        findViewById<AppCompatTextView>(R.id.textGlucoseResultInformationDetails).text = getString(
            R.string.glucose_result_information_details, record.value,
            DateFormatTools.getCustomDateFormat(record.recordTime, "yyyyMMddHHmmss", "yyyy/MM/dd HH:mm"),
            mark, record.meterSn
        )
    }
}
