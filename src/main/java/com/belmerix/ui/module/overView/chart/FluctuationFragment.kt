package com.belmerix.ui.module.overView.chart

import android.widget.LinearLayout
import android.widget.TextView
import com.belmerix.R
import java.time.LocalDate

/** One row per day of the range that has readings: its lowest, highest and average reading. */
class FluctuationFragment : MonitoringChartFragment(R.layout.fragment_fluctuation) {

    override fun showReadings(readings: List<Pair<String, Int>>) {
        val rows = requireView().findViewById<LinearLayout>(R.id.linearFluctuationRows)
        rows.removeAllViews()
        if (readings.isEmpty()) {
            rows.addView(TextView(context).apply { setText(R.string.overview_no_readings) })
        }
        readings.groupBy { it.first.substring(0, 8) }.forEach { (day, dayReadings) ->
            val values = dayReadings.map { it.second }
            rows.addView(TextView(context).apply {
                text = getString(
                    R.string.overview_fluctuation_row,
                    LocalDate.parse(day, DAY).format(SHOWN_DAY),
                    format(values.min()), format(values.max()), format(Math.round(values.average()).toInt()), unit
                )
            })
        }
    }
}
