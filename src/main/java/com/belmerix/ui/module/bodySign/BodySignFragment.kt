/*
 * Fills the plain screen's title and body: one formatted line per health record, with createTime,
 * systolic, diastolic and pulse, or a no-data text. The records arrive through a database
 * callback.
 */
package com.belmerix.ui.module.bodySign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.belmerix.GP920Application
import com.belmerix.R

/** The body-sign tab: the stored blood-pressure readings, newest first. */
class BodySignFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_plain_screen, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.textPlainTitle).setText(R.string.tab_body_sign)
        // The result must arrive while the fragment is attached, because getString needs its
        // context. ifEmpty tests the joined text, so only an empty list gives the no-data message.
        GP920Application.getDatabaseManager().queryAllHealthData { list ->
            view.findViewById<TextView>(R.id.textPlainBody).text = list.sortedByDescending { it.createTime }
                .joinToString("\n") { getString(R.string.blood_pressure_row, it.createTime, it.systolic, it.diastolic, it.pulse) }
                .ifEmpty { getString(R.string.there_is_no_data) }
        }
    }
}
