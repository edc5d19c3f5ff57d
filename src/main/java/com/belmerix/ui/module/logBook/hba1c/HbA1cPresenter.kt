/*
 * Loads the HbA1c records that are not deleted and keeps the screen's header, list and empty state
 * matching the held list as records are deleted. Results come back through data-source and
 * NetworkController callbacks.
 */
package com.belmerix.ui.module.logBook.hba1c

import com.belmerix.R
import com.belmerix.database.data_source.INewHbA1cRecordDataSource
import com.belmerix.database.entity.HbA1cRecord
import com.belmerix.gp920beta.database.ConfigurationService
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.ui.resource.ResourceService

class HbA1cPresenter(
    private val view: HbA1cContract.View,
    private val newHbA1cRecordDataSource: INewHbA1cRecordDataSource,
    private val a1cTarget: String,
    private val configurationService: ConfigurationService,
    private val resourceService: ResourceService,
    private val networkController: NetworkController
) {
    /** The records shown, newest first, as the list rows. */
    private var records = mutableListOf<HbA1cRecord>()

    fun queryA1cRecordDAOFromDatabase() {
        newHbA1cRecordDataSource.queryAllDataNotDelete {
            records = it.toMutableList()
            if (records.isEmpty()) {
                view.showHaveNoData()
            } else {
                showFirst()
                // The view gets its own copy, so later removals from records don't change the
                // view's list behind its back.
                view.showHaveData(records.toMutableList(), is24Hour())
            }
        }
    }

    /** The server deletes the record first; the local record and its row go only after it did. */
    fun deleteHbA1cData(hbA1cRecord: HbA1cRecord) {
        networkController.hbA1cDelete(hbA1cRecord.recordKey) {
            newHbA1cRecordDataSource.delete(hbA1cRecord) {
                // A record no longer held, for example after a reload, gives -1, and the screen is
                // left unchanged.
                val position = records.indexOf(hbA1cRecord)
                if (position >= 0) {
                    records.removeAt(position)
                    view.deleteDataFinish(position)
                    // Only deleting the first row changes the header: with records [A, B, C],
                    // deleting A shows B, while deleting B leaves A shown.
                    if (records.isEmpty()) view.showHaveNoData() else if (position == 0) showFirst()
                }
            }
        }
    }

    private fun showFirst() {
        val first = records[0]
        // A value at or below a1cTarget counts as within target, e.g. 6.5 or 7.0 against "7.0"; a
        // non-numeric target makes toFloat throw NumberFormatException.
        view.setFirstHbA1cData(first, first.hbA1cValue <= a1cTarget.toFloat(), is24Hour())
    }

    /** Only the stored value "1" selects the 24-hour clock. */
    private fun is24Hour() = configurationService.getConfig(
        resourceService.getString(R.string.config_section_glycemic_goal),
        resourceService.getString(R.string.is_24_hour_view),
        resourceService.getString(R.string.is_24_hour_view_default)
    ) == "1"
}
