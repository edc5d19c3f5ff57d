/*
 * Serves a ViewPager2 with the fragments handed in through setTabList; the list is held as given,
 * not copied.
 */
package com.belmerix.ui.module.logBook

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

/** Pages of the logbook: the fragments LogBookFragment made, in tab order. */
class LogBookTabAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) :
    FragmentStateAdapter(fragmentManager, lifecycle) {

    private var tabList: MutableList<Fragment> = mutableListOf()

    fun setTabList(tabList: MutableList<Fragment>) {
        this.tabList = tabList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = tabList.size

    /**
     * Returns the held instance rather than building a new one, so the pager shows the very
     * fragment objects the caller built.
     */
    override fun createFragment(position: Int): Fragment = tabList[position]
}
