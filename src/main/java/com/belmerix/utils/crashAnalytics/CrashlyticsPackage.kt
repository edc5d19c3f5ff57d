/*
 * Each call writes one line to the Debug log. logD uses the caller's tag and the rest use
 * "Crashlytics". A null bundle logs as an empty string after the event name.
 */
package com.belmerix.utils.crashAnalytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.belmerix.utils.Logger
import com.belmerix.utils.LoggerType

/** Stand-in for the crash-analytics service: every report is written to the Debug log. */
object CrashlyticsPackage {
    private const val TAG = "Crashlytics"

    fun logD(tag: String, msg: String) = Logger.appendLog(LoggerType.Debug, tag, msg)

    fun logEvent(context: Context?, event: String, bundle: Bundle?) =
        Logger.appendLog(LoggerType.Debug, TAG, "event $event ${bundle ?: ""}")

    fun setUserId(uid: String) = Logger.appendLog(LoggerType.Debug, TAG, "user $uid")

    fun setCurrentScreen(activity: Activity, screen: String) =
        Logger.appendLog(LoggerType.Debug, TAG, "screen $screen")

    /**
     * Only the activity's class name is logged.
     */
    fun initUmengPermission(activity: Activity) =
        Logger.appendLog(LoggerType.Debug, TAG, "umeng permission ${activity.localClassName}")
}
