/*
 * Declares the operations of the data layer: four data-source providers plus configuration,
 * marketing, message, chat-server and health-data calls. Results come back through the Done and
 * Result callbacks instead of return values, and the message and chat-server writes take no
 * callback at all.
 */
package com.belmerix.database

import com.belmerix.database.dataSource.IFollowerDataSource
import com.belmerix.database.dataSource.IFollowerLinkDataSource
import com.belmerix.database.data_source.IErrorRecordDataSource
import com.belmerix.database.data_source.INewHbA1cRecordDataSource
import com.belmerix.database.entity.Configuration
import com.belmerix.database.entity.glucoseArticleRule.GlucoseArticleRuleMessage
import com.belmerix.database.entity.health_data.HealthData
import com.belmerix.database.entity.marketing.Marketing
import com.belmerix.database.entity.matterMost.MatterMostServerInfo

/**
 * Database work runs on the disk executor; each callback then runs on the main thread.
 */
interface IDatabaseManager {

    /**
     * A completion signal that carries no value; because it is a fun interface, a lambda can stand
     * in for it from Java or Kotlin.
     */
    fun interface Done {
        fun onDone()
    }

    /**
     * Carries one result of type T, which is a nullable type for lookups that can find nothing.
     */
    fun interface Result<T> {
        fun onResult(result: T)
    }

    fun provideErrorRecordDataSource(): IErrorRecordDataSource

    fun provideFollowerDataSource(): IFollowerDataSource

    fun provideFollowerLinkDataSource(): IFollowerLinkDataSource

    fun provideNewHbA1cRecordDataSource(): INewHbA1cRecordDataSource

    fun queryConfigBySection(section: String, callback: Result<List<Configuration>>)

    fun insertConfigurations(callback: Done, vararg configurations: Configuration)

    /** Writes each configuration's value back to its (section, name) row. */
    fun updateConfigurations(callback: Done, vararg configurations: Configuration)

    fun insertMarketing(marketing: Marketing, callback: Done)

    fun insertGlucoseArticleRuleMessage(message: GlucoseArticleRuleMessage)

    fun saveMatterMostServerInfo(info: MatterMostServerInfo)

    /** The channel's server info, or null when the channel is unknown. */
    fun queryMatterMostServerInfoAndTokenAndNewestPostIdByTeamIdAndChannelId(
        teamId: String, channelId: String, callback: Result<MatterMostServerInfo?>
    )

    fun queryAllHealthData(callback: Result<List<HealthData>>)

    /**
     * The result is null when no stored reading has this minute key.
     */
    fun queryHealthDataByCreateTimeForMinute(createTimeForMinute: String, callback: Result<HealthData?>)

    fun insertHealthData(healthData: HealthData, callback: Done)
}
