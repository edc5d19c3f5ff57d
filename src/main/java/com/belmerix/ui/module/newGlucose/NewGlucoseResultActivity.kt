/*
 * Saves a manually entered glucose value as a new record for the current profile, then closes the
 * screen. showValueForm supplies the form and passes the entered value back to the callback.
 */
package com.belmerix.ui.module.newGlucose

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.belmerix.R
import com.belmerix.gp920beta.database.dao.GlucoseRecordDAO
import com.belmerix.gp920beta.models.GlucoseRecordEntity
import com.belmerix.gp920beta.utilities.DateFormatTools
import com.belmerix.gp920beta.utilities.Profile
import com.belmerix.ui.module.base.showValueForm
import java.util.UUID

/** Manual glucose entry: the value (mg/dL) is stored as a reading of now, not yet synced. */
class NewGlucoseResultActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showValueForm(R.string.new_glucose_title) { value ->
            GlucoseRecordDAO(this).saveRecord(GlucoseRecordEntity(Profile.getInstance(this).uid, "", value.toInt(),
                DateFormatTools.getCurrentDateTime(), 0, 0, UUID.randomUUID().toString(), 0))
            // The screen closes right after saving, so each submitted form gives one record with
            // its own random UUID.
            finish()
        }
    }
}
