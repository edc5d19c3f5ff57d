package com.belmerix.ui.module.entries

import com.belmerix.R

/** The readings tab: every stored glucose reading, newest first. */
class EntriesFragment : RecordListFragment() {

    override fun rows() = records(0).map {
        val mark = when (it.mark) {
            1 -> getString(R.string.logbook_before_meal)
            2 -> getString(R.string.logbook_after_meal)
            else -> ""
        }
        "${time(it)}   ${it.value} mg/dL   $mark".trim()
    }

    fun refreshAdapterAndListView() = refreshList()

    fun listIsAtTop() = isListAtTop()

    fun readingsScrollToTop() = scrollListToTop()
}
