package com.belmerix.ui.module.overView.chart

import android.view.View
import android.widget.TextView
import com.belmerix.R

/** Share of the range's readings below, within (bounds included) and above the glycemic goal. */
class AchievementFragment : MonitoringChartFragment(R.layout.fragment_achievement) {

    override fun showReadings(readings: List<Pair<String, Int>>) {
        val view = requireView()
        view.findViewById<View>(R.id.textAchievementEmpty).visibility =
            if (readings.isEmpty()) View.VISIBLE else View.GONE
        val values = readings.map { it.second }
        val low = format(goal.first)
        val high = format(goal.last)
        show(view, R.id.textAchievementBelow, values.count { it < goal.first }, values.size,
            getString(R.string.overview_below_goal, low, unit))
        show(view, R.id.textAchievementWithin, values.count { it in goal }, values.size,
            getString(R.string.overview_within_goal, low, high, unit))
        show(view, R.id.textAchievementAbove, values.count { it > goal.last }, values.size,
            getString(R.string.overview_above_goal, high, unit))
    }

    private fun show(view: View, id: Int, count: Int, total: Int, label: String) {
        view.findViewById<TextView>(id).apply {
            visibility = if (total == 0) View.GONE else View.VISIBLE
            text = if (total == 0) "" else getString(R.string.overview_share, label, Math.round(count * 100.0 / total), count)
        }
    }
}
