/*
 * Shows the details of one stored reading. onCreate looks the record up through GlucoseRecordDAO
 * by the id extra, which is 0 when the extra is absent. If the record is found, it fills one text
 * view from a format string with the value, RecordListFragment's time and mark, and the meter
 * serial.
 */
package com.belmerix.ui.module.glucoseResultInformation

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.belmerix.R
import com.belmerix.gp920beta.database.dao.GlucoseRecordDAO
import com.belmerix.gp920beta.database.tables.GlucoseRecord
import com.belmerix.ui.module.entries.RecordListFragment

/** One stored reading, named by its id in the int extra GlucoseRecord.ID. */
class GlucoseResultInformationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_glucose_result_information)
        // When no record has that id, onCreate returns here and the details text is never set.
        val record = GlucoseRecordDAO(this).getRecordById(intent.getIntExtra(GlucoseRecord.ID, 0)) ?: return
        findViewById<AppCompatTextView>(R.id.textGlucoseResultInformationDetails).text = getString(
            R.string.glucose_result_information_details, record.value,
            RecordListFragment.time(record), RecordListFragment.mark(this, record), record.meterSn
        )
    }
}
