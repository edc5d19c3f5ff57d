/*
 * Feeds a pager two chart pages and forwards date ranges to them. The array keeps whichever
 * fragment instances the fragment manager actually shows, so setChartDays reaches the live page.
 */
package com.belmerix.gp920beta.adapter

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.belmerix.ui.module.overView.chart.AchievementFragment
import com.belmerix.ui.module.overView.chart.FluctuationFragment
import com.belmerix.ui.module.overView.chart.MonitoringChartFragment

/** The overview's two pages: achievement (0) and fluctuation (1). */
class MonitoringFragmentAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Index 0 is AchievementFragment and index 1 is FluctuationFragment, matching the two setters
     * below.
     */
    private val pages = arrayOf<MonitoringChartFragment>(AchievementFragment(), FluctuationFragment())

    override fun getCount() = pages.size

    override fun getItem(position: Int): Fragment = pages[position]

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // After a restore the fragment manager hands back its own instance: keep that one.
        val page = super.instantiateItem(container, position) as MonitoringChartFragment
        // Without this swap, after a restore the setters would update fresh fragments that are
        // never attached.
        pages[position] = page
        return page
    }

    fun setAchievementChartDays(start: String, end: String, days: Int, download: Boolean) =
        pages[0].setChartDays(start, end, days, download)

    fun setFluctuationChartDays(start: String, end: String, days: Int, download: Boolean) =
        pages[1].setChartDays(start, end, days, download)
}
