/*
 * Calls HbA1cPresenter makes on its screen: the empty state, the whole list, the newest record
 * with its target flag, and a removed row's position.
 */
package com.belmerix.ui.module.logBook.hba1c

import com.belmerix.database.entity.HbA1cRecord

interface HbA1cContract {
    interface View {
        fun showHaveNoData()
        fun showHaveData(hbA1cRecordList: MutableList<HbA1cRecord>, is24Hour: Boolean)
        fun setFirstHbA1cData(hbA1cRecord: HbA1cRecord, isHbA1cValueNotWarring: Boolean, is24Hour: Boolean)
        fun deleteDataFinish(position: Int)
    }
}
