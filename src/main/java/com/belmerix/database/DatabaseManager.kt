/*
 * Implements IDatabaseManager with raw SQLite calls through four file-level helpers. Every
 * operation wraps its SQL in onDisk, which runs it on the disk executor against db() and then
 * posts the result or a completion to the main thread. Several writes pass an empty completion and
 * report nothing. Reads map cursor rows through list, and writes build their rows with values. The
 * follower, invite-link and error-record sources are objects held for the singleton's life, while
 * the HbA1c source is its own singleton.
 */
package com.belmerix.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.belmerix.database.dataSource.IFollowerDataSource
import com.belmerix.database.dataSource.IFollowerLinkDataSource
import com.belmerix.database.data_source.IErrorRecordDataSource
import com.belmerix.database.data_source.INewHbA1cRecordDataSource
import com.belmerix.database.data_source.NewHbA1cRecordDataSource
import com.belmerix.database.entity.Configuration
import com.belmerix.database.entity.error_record.ErrorRecord
import com.belmerix.database.entity.follower.Follower
import com.belmerix.database.entity.follower.FollowerInviteLink
import com.belmerix.database.entity.glucoseArticleRule.GlucoseArticleRuleMessage
import com.belmerix.database.entity.health_data.HealthData
import com.belmerix.database.entity.marketing.Marketing
import com.belmerix.database.entity.matterMost.MatterMostServerInfo
import com.belmerix.executor.AppExecutors
import com.belmerix.gp920beta.database.SQLiteDatabaseManager

/**
 * Fetched on each call rather than cached; onDisk calls it on the disk thread just before each
 * piece of work.
 */
internal fun db(): SQLiteDatabase = SQLiteDatabaseManager.getInstance().writableDatabase

/** Runs [work] on the disk executor, then hands its result to [done] on the main thread. */
internal fun <T> onDisk(work: (SQLiteDatabase) -> T, done: (T) -> Unit) {
    // If work throws, the post to the main thread is never reached, so done does not run and the
    // caller's callback is never called.
    val executors = AppExecutors.getInstance()
    executors.diskIO().execute {
        val result = work(db())
        executors.mainThread().execute { done(result) }
    }
}

/**
 * Reads rows until moveToNext fails, and use closes the cursor even on error; no rows give an
 * empty list. A row lambda that returned null would end the list early, because generateSequence
 * stops at the first null.
 */
internal fun <T> SQLiteDatabase.list(sql: String, vararg args: String, row: (Cursor) -> T): List<T> =
    rawQuery(sql, args).use { c -> generateSequence { if (c.moveToNext()) row(c) else null }.toList() }

/**
 * Int, Long and Float keep their types and null becomes SQL NULL; anything else, Strings included,
 * is stored as its toString text. For example, "is_synced" to 1 stores the integer 1, while a
 * Double would be passed as text.
 */
internal fun values(vararg pairs: Pair<String, Any?>) = ContentValues().apply {
    pairs.forEach { (key, value) ->
        when (value) {
            null -> putNull(key)
            is Int -> put(key, value)
            is Long -> put(key, value)
            is Float -> put(key, value)
            else -> put(key, value.toString())
        }
    }
}

/**
 * Lazy creation builds the single instance once, even if two threads reach it first at the same
 * time, and the private constructor stops callers from making more.
 */
class DatabaseManager private constructor() : IDatabaseManager {

    companion object {
        @JvmStatic
        val instance: DatabaseManager by lazy { DatabaseManager() }
    }

    private val errorRecordDataSource = object : IErrorRecordDataSource {
        override fun save(errorRecord: ErrorRecord) = with(errorRecord) {
            onDisk({
                it.insert("error_record", null, values(
                    "meter_sn" to meterSn, "error_number" to errorNumber, "glucose" to glucose,
                    "customer_code" to customerCode, "formula_code" to formulaCode, "current" to current,
                    "thermal" to thermal, "date_time" to dateTime, "is_synced" to isSynced
                ))
            }) {}
        }
    }

    private val followerDataSource = object : IFollowerDataSource {
        override fun deleteAllAndInsert(followers: List<Follower>) =
            replaceAll("follower", followers.map { values("id" to it.id, "name" to it.name) })

        override fun getAllFollowers(callback: (List<Follower>) -> Unit) =
            onDisk({ it.list("SELECT id, name FROM follower") { c -> Follower(c.getString(0), c.getString(1)) } }, callback)
    }

    private val followerLinkDataSource = object : IFollowerLinkDataSource {
        override fun deleteAllAndInsert(links: List<FollowerInviteLink>) =
            replaceAll("follower_invite_link", links.map { values("link" to it.link, "date" to it.date) })

        override fun getAllFollowerLinks(callback: (List<FollowerInviteLink>) -> Unit) =
            onDisk({
                it.list("SELECT link, date FROM follower_invite_link") { c -> FollowerInviteLink(c.getString(0), c.getString(1)) }
            }, callback)
    }

    /**
     * The delete and the inserts share one transaction, so they commit together, and an exception
     * before setTransactionSuccessful rolls the delete back and leaves the old rows. An empty rows
     * list just clears the table. Callers get no completion.
     */
    private fun replaceAll(table: String, rows: List<ContentValues>) = onDisk({ db ->
        db.beginTransaction()
        try {
            db.delete(table, null, null)
            rows.forEach { db.insert(table, null, it) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }) {}

    override fun provideErrorRecordDataSource(): IErrorRecordDataSource = errorRecordDataSource

    override fun provideFollowerDataSource(): IFollowerDataSource = followerDataSource

    override fun provideFollowerLinkDataSource(): IFollowerLinkDataSource = followerLinkDataSource

    override fun provideNewHbA1cRecordDataSource(): INewHbA1cRecordDataSource = NewHbA1cRecordDataSource.getInstance()

    /**
     * The section is bound as an argument rather than pasted into the SQL; an unknown section
     * gives an empty list.
     */
    override fun queryConfigBySection(section: String, callback: IDatabaseManager.Result<List<Configuration>>) =
        onDisk({
            it.list("SELECT section, name, value FROM configuration WHERE section = ?", section) { c ->
                Configuration(c.getString(0), c.getString(1), c.getString(2))
            }
        }, callback::onResult)

    /**
     * Each row is written with CONFLICT_REPLACE, so a row that clashes with an existing one under
     * the table's constraints replaces it. onDone runs once after all rows are written, also when
     * none are given.
     */
    override fun insertConfigurations(callback: IDatabaseManager.Done, vararg configurations: Configuration) =
        onDisk({ db ->
            configurations.forEach {
                db.insertWithOnConflict("configuration", null,
                    values("section" to it.section, "name" to it.name, "value" to it.value), SQLiteDatabase.CONFLICT_REPLACE)
            }
        }) { callback.onDone() }

    /**
     * Only the value column changes. A configuration with no matching (section, name) row is
     * skipped without notice, because update then touches zero rows.
     */
    override fun updateConfigurations(callback: IDatabaseManager.Done, vararg configurations: Configuration) =
        onDisk({ db ->
            configurations.forEach {
                db.update("configuration", values("value" to it.value), "section = ? AND name = ?", arrayOf(it.section, it.name))
            }
        }) { callback.onDone() }

    override fun insertMarketing(marketing: Marketing, callback: IDatabaseManager.Done) = with(marketing) {
        onDisk({
            it.insert("marketing", null, values(
                "title" to title, "content" to content, "date" to date, "is_important" to isImportant, "type" to type
            ))
        }) { callback.onDone() }
    }

    override fun insertGlucoseArticleRuleMessage(message: GlucoseArticleRuleMessage) = with(message) {
        onDisk({
            it.insert("glucose_article_rule_message", null,
                values("content" to content, "unread_count" to unreadCount, "push_time" to pushTime))
        }) {}
    }

    /**
     * With CONFLICT_REPLACE, saving a row that clashes with a stored one overwrites it instead of
     * failing.
     */
    override fun saveMatterMostServerInfo(info: MatterMostServerInfo) = with(info) {
        onDisk({
            it.insertWithOnConflict("matter_most", null, values(
                "team_id" to teamId, "channel_id" to channelId, "server_info" to serverInfo, "token" to token, "post_id" to postId
            ), SQLiteDatabase.CONFLICT_REPLACE)
        }) {}
    }

    /**
     * Only the first matching row is used, and no match gives null. A NULL post_id reads back as
     * an empty string, and teamId and channelId come from the arguments, not from the row.
     */
    override fun queryMatterMostServerInfoAndTokenAndNewestPostIdByTeamIdAndChannelId(
        teamId: String, channelId: String, callback: IDatabaseManager.Result<MatterMostServerInfo?>
    ) = onDisk({
        it.list("SELECT server_info, token, post_id FROM matter_most WHERE team_id = ? AND channel_id = ?", teamId, channelId) { c ->
            MatterMostServerInfo(teamId, channelId, c.getString(0), c.getString(1), c.getString(2) ?: "")
        }.firstOrNull()
    }, callback::onResult)

    /**
     * The where text is pasted into the SQL and only args are bound, so callers pass fixed clauses
     * with ? placeholders. Columns map into HealthData by position, with is_synced last.
     */
    private fun healthData(db: SQLiteDatabase, where: String, vararg args: String) =
        db.list("SELECT systolic, diastolic, pulse, create_time, is_synced FROM health_data $where", *args) { c ->
            HealthData(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3), c.getInt(4))
        }

    /**
     * create_time is fixed-width yyyyMMddHHmmss text, so sorting it as text also sorts it by time,
     * newest first.
     */
    override fun queryAllHealthData(callback: IDatabaseManager.Result<List<HealthData>>) =
        onDisk({ healthData(it, "ORDER BY create_time DESC") }, callback::onResult)

    /**
     * Matches on the stored minute key, which is the first twelve characters of createTime, and
     * returns the first hit or null.
     */
    override fun queryHealthDataByCreateTimeForMinute(createTimeForMinute: String, callback: IDatabaseManager.Result<HealthData?>) =
        onDisk({ healthData(it, "WHERE create_time_for_minute = ?", createTimeForMinute).firstOrNull() }, callback::onResult)

    /**
     * Stores createTimeForMinute next to createTime, and that column is what the minute lookup
     * above searches.
     */
    override fun insertHealthData(healthData: HealthData, callback: IDatabaseManager.Done) = with(healthData) {
        onDisk({
            it.insert("health_data", null, values(
                "systolic" to systolic, "diastolic" to diastolic, "pulse" to pulse, "create_time" to createTime,
                "create_time_for_minute" to createTimeForMinute, "is_synced" to isSynced
            ))
        }) { callback.onDone() }
    }
}
