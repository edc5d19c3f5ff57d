package com.belmerix.ui.module.logBook.ketones

import com.belmerix.ui.module.entries.RecordListFragment

/** The ketones tab: every stored ketone reading (type 1), newest first. */
class KetonesFragment : RecordListFragment() {

    override fun rows() = records(1).map { "${time(it)}   ${it.value}" }

    fun refreshKetonesFragment() = refreshList()

    fun listIsTop() = isListAtTop()
}
