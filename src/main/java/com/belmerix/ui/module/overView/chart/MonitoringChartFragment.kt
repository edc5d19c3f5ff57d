package com.belmerix.ui.module.overView.chart

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.belmerix.R
import com.belmerix.utils.Unit
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * A page of the overview pager: holds the range the overview hands it (a day count ending today,
 * or with days 0 the picked yyyyMMdd bounds) and shows the stored glucose readings in it.
 */
abstract class MonitoringChartFragment(@LayoutRes layout: Int) : Fragment(layout) {

    private var startDay = ""
    private var endDay = ""
    private var days = 7

    fun setChartDays(startDay: String, endDay: String, days: Int, download: Boolean) {
        // A custom range before any dates were picked keeps the range shown.
        if (days == 0 && startDay.isEmpty()) return
        this.startDay = startDay
        this.endDay = endDay
        this.days = days
        if (view != null) showChart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        showChart()
    }

    private fun showChart() {
        val (first, last) = if (days == 0) {
            LocalDate.parse(startDay, DAY) to LocalDate.parse(endDay, DAY)
        } else {
            LocalDate.now().minusDays(days - 1L) to LocalDate.now()
        }
        requireView().findViewById<TextView>(R.id.textMonitoringChartRange).text =
            getString(R.string.overview_range, first.format(SHOWN_DAY), last.format(SHOWN_DAY))
        unit = Unit.MG
        goal = 70..180
        showReadings(emptyList())
    }

    protected var unit = Unit.MG
        private set

    /** The glycemic goal in mg/dL, both bounds within it. */
    protected var goal = 70..180
        private set

    protected fun format(mgdl: Int): String =
        if (unit == Unit.MG) mgdl.toString() else String.format(Locale.US, "%.1f", mgdl / MGDL_PER_MMOL)

    /** [readings]: (yyyyMMddHHmmss, mg/dL) in time order. */
    protected abstract fun showReadings(readings: List<Pair<String, Int>>)

    companion object {
        val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")
        val SHOWN_DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd")
        const val MGDL_PER_MMOL = 18.0
    }
}
