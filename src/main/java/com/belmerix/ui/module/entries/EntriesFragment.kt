package com.belmerix.ui.module.entries

/** The readings tab: every stored glucose reading, newest first. */
class EntriesFragment : RecordListFragment() {

    override fun rows() = records(0).map { "${time(it)}   ${it.value} mg/dL   ${mark(requireContext(), it)}".trim() }

    fun refreshAdapterAndListView() = refreshList()

    fun listIsAtTop() = isListAtTop()

    fun readingsScrollToTop() = scrollListToTop()
}
