package com.belmerix.ui.module.pair

import com.belmerix.ui.module.entries.RecordListFragment

/**
 * The pairs tab: each before-meal reading (mark 1) with the after-meal reading (mark 2) that
 * follows it before the next before-meal one, newest pair first.
 */
class PairsFragment : RecordListFragment() {

    override fun rows(): List<String> {
        val rows = mutableListOf<String>()
        var after: Int? = null
        for (record in records(0)) {
            when (record.mark) {
                2 -> after = record.value
                1 -> after?.let {
                    rows += "${time(record)}   ${record.value} → $it mg/dL (${signed(it - record.value)})"
                    after = null
                }
            }
        }
        return rows
    }

    private fun signed(difference: Int) = if (difference > 0) "+$difference" else "$difference"

    fun refreshAdapterAndListView() = refreshList()

    fun listIsTop() = isListAtTop()
}
