package com.belmerix.database.data_source

import com.belmerix.database.entity.HbA1cRecord

interface INewHbA1cRecordDataSource {
    /** Records not marked deleted, newest effective date first. */
    fun queryAllDataNotDelete(callback: (List<HbA1cRecord>) -> Unit)

    /** Inserts the records, replacing those with the same record key. */
    fun save(records: List<HbA1cRecord>, callback: () -> Unit)

    /** Marks the record deleted, so it leaves the list. */
    fun delete(record: HbA1cRecord, callback: () -> Unit)
}
