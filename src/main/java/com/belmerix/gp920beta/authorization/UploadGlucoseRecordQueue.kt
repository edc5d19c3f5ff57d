/*
 * One shared queue, guarded by the uploading flag. A caller that finds an upload running gets
 * onDone(false) at once. Otherwise the unsynced rows are read and sent through NetworkController,
 * and marked synced on success. finish then clears the flag, broadcasts and reports, once nothing
 * is pending or the network callback runs.
 */
package com.belmerix.gp920beta.authorization

import android.content.ContentValues
import android.content.Intent
import com.belmerix.GP920Application
import com.belmerix.gp920beta.database.SQLiteDatabaseManager
import com.belmerix.gp920beta.database.tables.GlucoseRecord
import com.belmerix.gp920beta.models.GlucoseRecordEntity
import com.belmerix.gp920beta.networks.NetworkController
import com.belmerix.utils.Logger
import com.belmerix.utils.LoggerType

/**
 * Uploads the account's readings the server doesn't hold yet (not synced, owned by an account),
 * one upload at a time, and marks them synced once the server has taken them. Each finished upload
 * is announced with pair_glucose_upload_finish.
 */
class UploadGlucoseRecordQueue private constructor() {

    fun interface Done {
        fun onDone(success: Boolean)
    }

    companion object {
        private val instance = UploadGlucoseRecordQueue()

        fun getInstance() = instance
    }

    private var uploading = false

    @JvmOverloads
    fun uploadLocalEntityListHaveNotSync(done: Done? = null) {
        // The check and the set happen under one lock, so two concurrent callers cannot both
        // start.
        synchronized(this) {
            if (uploading) {
                // A rejected caller gets no broadcast; that comes from the upload already running.
                done?.onDone(false)
                return
            }
            uploading = true
        }
        val records = SQLiteDatabaseManager.getInstance().readableDatabase.rawQuery(
            "SELECT * FROM ${GlucoseRecord.TABLE} WHERE ${GlucoseRecord.IS_SYNCED} = 0 AND ${GlucoseRecord.UID} <> 0", null
        ).use { c -> generateSequence { if (c.moveToNext()) GlucoseRecordEntity.fromCursor(c) else null }.toList() }
        if (records.isEmpty()) {
            // Nothing pending still counts as success and still sends the broadcast.
            finish(true, done)
            return
        }
        NetworkController.getInstance().uploadGlucoseRecords(records) { data ->
            if (data != null) {
                val db = SQLiteDatabaseManager.getInstance().writableDatabase
                val synced = ContentValues().apply { put(GlucoseRecord.IS_SYNCED, 1) }
                // Rows are matched by static key, the key shared with the server, not by local id.
                records.forEach { db.update(GlucoseRecord.TABLE, synced, "${GlucoseRecord.STATIC_KEY} = ?", arrayOf(it.staticKey)) }
            }
            Logger.appendLog(LoggerType.API, "UploadGlucoseRecordQueue", "${records.size} readings uploaded: ${data != null}")
            finish(data != null, done)
        }
    }

    private fun finish(success: Boolean, done: Done?) {
        synchronized(this) { uploading = false }
        GP920Application.getInstance().sendBroadcast(Intent("com.belmerix.gp920.pair_glucose_upload_finish"))
        done?.onDone(success)
    }
}
