/*
 * Shows the shared value form titled for a new HbA1c. On submit it saves one HbA1c record through
 * NewHbA1cRecordDataSource, then closes the screen when the save calls back.
 */
package com.belmerix.ui.module.inputHba1c

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R
import com.belmerix.database.data_source.NewHbA1cRecordDataSource
import com.belmerix.database.entity.HbA1cRecord
import com.belmerix.gp920beta.utilities.DateFormatTools
import com.belmerix.ui.module.base.showValueForm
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
        showValueForm(R.string.new_hba1c_title) { value ->
            val record = HbA1cRecord(UUID.randomUUID().toString(), DateFormatTools.getCurrentUTC(), value, "", 1, 0)
            NewHbA1cRecordDataSource.getInstance().save(listOf(record)) { finish() }
        }
    }
}
