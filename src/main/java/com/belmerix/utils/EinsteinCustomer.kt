package com.belmerix.utils

import android.app.Activity

/** Stand-in for the chat-bot service (not rebuilt): what the app asks of it goes to the Debug log. */
object EinsteinCustomer {
    private const val TAG = "EinsteinCustomer"

    fun closeEinstein(activity: Activity) = Logger.appendLog(LoggerType.Debug, TAG, "close ${activity.localClassName}")

    fun checkChatBotEinsteinIntent(activity: Activity, tag: String) =
        Logger.appendLog(LoggerType.Debug, TAG, "notification $tag for ${activity.localClassName}")

    fun setActivityStatus(activity: Activity, isActive: Boolean) =
        Logger.appendLog(LoggerType.Debug, TAG, "${activity.localClassName} active $isActive")
}
