package com.belmerix.ui.module.overView.chart

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.belmerix.GP920Application
import com.belmerix.R
import com.belmerix.event.NetworkEvent
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.gp920beta.utilities.Profile
import com.belmerix.ui.module.overView.beforeOverView.BeforeOverViewFragment
import com.belmerix.utils.Unit
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * A page of the overview pager: holds the range the overview hands it (a day count ending today,
 * or with days 0 the picked yyyyMMdd bounds) and shows the stored glucose readings in it.
 */
abstract class MonitoringChartFragment(@LayoutRes layout: Int) : Fragment(layout) {

    private var startDay = ""
    private var endDay = ""
    private var days = 7

    protected var unit = Unit.MG
        private set

    /** The glycemic goal in mg/dL, both bounds within it. */
    protected var goal = DEFAULT_GOAL_LOW..DEFAULT_GOAL_HIGH
        private set

    fun setChartDays(startDay: String, endDay: String, days: Int, download: Boolean) {
        // A custom range before any dates were picked keeps the range shown.
        if (days == BeforeOverViewFragment.customRange && startDay.isEmpty()) return
        this.startDay = startDay
        this.endDay = endDay
        this.days = days
        if (download) download()
        if (view != null) showChart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        EventBus.getDefault().register(this)
        showChart()
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    /** Downloaded sections land in the database and are announced as a logbook refresh. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNetworkEvent(event: NetworkEvent) {
        if (event.action == "com.belmerix.gp920.action_refresh_logbook" && view != null) showChart()
    }

    private fun range(): Pair<LocalDate, LocalDate> = if (days == BeforeOverViewFragment.customRange) {
        LocalDate.parse(startDay, DAY) to LocalDate.parse(endDay, DAY)
    } else {
        LocalDate.now().minusDays(days - 1L) to LocalDate.now()
    }

    /** Asks the server for each section (day) of the range up to today; each answer replaces that day's synced readings. */
    private fun download() {
        val (first, last) = range()
        val uid = Profile.getInstance(GP920Application.getInstance()).getUid().toString()
        var day = first
        while (!day.isAfter(last) && !day.isAfter(LocalDate.now())) {
            NetworkController.getInstance().sectionDownload(uid, day.format(MONTH), day.format(DAY_OF_MONTH), "none")
            day = day.plusDays(1)
        }
    }

    private fun showChart() {
        val (first, last) = range()
        val app = GP920Application.getInstance()
        with(GP920Application.getSqLiteDatabaseManager().provideConfigurationService()) {
            val section = app.getString(R.string.config_section_glycemic_goal)
            unit = Unit.getUnit(getConfig(section, app.getString(R.string.config_name_glycemic_unit), Unit.MG.toString()))
            goal = getConfig(section, app.getString(R.string.config_name_glycemic_goal_low), "$DEFAULT_GOAL_LOW").toInt()..
                getConfig(section, app.getString(R.string.config_name_glycemic_goal_high), "$DEFAULT_GOAL_HIGH").toInt()
        }
        requireView().findViewById<TextView>(R.id.textMonitoringChartRange).text =
            getString(R.string.overview_range, first.format(SHOWN_DAY), last.format(SHOWN_DAY))
        val from = first.format(DAY) + "000000"
        val to = last.format(DAY) + "235959"
        val readings = GP920Application.getSqLiteDatabaseManager().provideGlucoseRecordDAO().getRecords(0)
            .asReversed().filter { it.recordTime in from..to }
        showReadings(readings.map { it.recordTime to it.value })
    }

    protected fun format(mgdl: Int): String =
        if (unit == Unit.MG) mgdl.toString() else String.format(Locale.US, "%.1f", mgdl / MGDL_PER_MMOL)

    /** [readings]: (yyyyMMddHHmmss, mg/dL) in time order. */
    protected abstract fun showReadings(readings: List<Pair<String, Int>>)

    companion object {
        val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")
        val SHOWN_DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd")
        private val MONTH = DateTimeFormatter.ofPattern("yyyyMM")
        private val DAY_OF_MONTH = DateTimeFormatter.ofPattern("dd")
        private const val DEFAULT_GOAL_LOW = 70
        private const val DEFAULT_GOAL_HIGH = 180
        const val MGDL_PER_MMOL = 18.0
    }
}
