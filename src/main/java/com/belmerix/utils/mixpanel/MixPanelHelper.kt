/*
 * Keeps one helper per process. Each public call becomes a one-line message that names the action
 * and, for events, the event's enum name.
 */
package com.belmerix.utils.mixpanel

import android.content.Context
import com.belmerix.utils.Logger
import com.belmerix.utils.LoggerType

/** Stand-in for the Mixpanel analytics service: every call is written to the Debug log. */
class MixPanelHelper private constructor(private val context: Context) {

    enum class MixPanelEvent {
        AddFollower, GlucoseRecord, PairGlucose, HbA1c, SyncGlucose, CustomGlucoseDateRange, Achievement, FluctuationChart
    }

    fun init() = log("init ${context.packageName}")

    fun setUserProperties() = log("user properties")

    fun reset() = log("reset")

    fun trigger(event: MixPanelEvent) = log("event $event")

    /**
     * The count is logged exactly as given, without being parsed.
     */
    fun triggerSyncGlucose(event: MixPanelEvent, count: String) = log("event $event count $count")

    private fun log(msg: String) = Logger.appendLog(LoggerType.Debug, TAG, msg)

    companion object {
        private const val TAG = "MixPanel"
        private var instance: MixPanelHelper? = null

        // Synchronized so that two threads cannot both see null and create two instances. Only the
        // application context is held, so the singleton keeps no activity alive.
        @Synchronized
        fun getInstance(context: Context): MixPanelHelper =
            instance ?: MixPanelHelper(context.applicationContext).also { instance = it }
    }
}
