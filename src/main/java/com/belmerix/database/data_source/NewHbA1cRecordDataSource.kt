/*
 * Stores HbA1c records in hba1c_record through the shared onDisk, list and values helpers, so
 * every call runs on the disk thread and calls back on the main thread. Deleting only sets
 * is_delete, and the list query hides those rows. Save always writes is_delete 0, so a save that
 * replaces a deleted row makes it visible again. An empty record key is stored as NULL rather than
 * as empty text.
 */
package com.belmerix.database.data_source

import com.belmerix.database.entity.HbA1cRecord
import com.belmerix.database.list
import com.belmerix.database.onDisk
import com.belmerix.database.values
import android.database.sqlite.SQLiteDatabase

class NewHbA1cRecordDataSource private constructor() : INewHbA1cRecordDataSource {

    companion object {
        private val dataSource by lazy { NewHbA1cRecordDataSource() }

        @JvmStatic
        fun getInstance(): NewHbA1cRecordDataSource = dataSource
    }

    override fun queryAllDataNotDelete(callback: (List<HbA1cRecord>) -> Unit) = onDisk({
        it.list(
            "SELECT _id, record_key, effective_date, hba1c_value, source, is_manual, is_sync_to_server FROM hba1c_record " +
                    "WHERE is_delete = 0 ORDER BY effective_date DESC"
        ) { c ->
            HbA1cRecord(c.getString(1) ?: "", c.getString(2), c.getFloat(3), c.getString(4), c.getInt(5), c.getInt(6))
                .apply { id = c.getLong(0) }
        }
    }, callback)

    override fun save(records: List<HbA1cRecord>, callback: () -> Unit) = onDisk({ db ->
        records.forEach {
            db.insertWithOnConflict("hba1c_record", null, values(
                "record_key" to it.recordKey.ifEmpty { null }, "effective_date" to it.effectiveDate,
                "hba1c_value" to it.hbA1cValue, "source" to it.source, "is_manual" to it.isManual(),
                "is_sync_to_server" to it.isSyncToServer(), "is_delete" to 0
            ), SQLiteDatabase.CONFLICT_REPLACE)
        }
    }) { callback() }

    override fun delete(record: HbA1cRecord, callback: () -> Unit) = onDisk({
        // Matches on id, so only a record read through queryAllDataNotDelete carries the row id
        // this update needs.
        it.update("hba1c_record", values("is_delete" to 1), "_id = ?", arrayOf(record.id.toString()))
    }) { callback() }
}
