package com.belmerix.gp920beta.utilities

import android.content.Context
import com.belmerix.R
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** Says how long ago a moment was, in the words the app shows. */
class ElapsedTime(private val context: Context) {

    /** Counts calendar days in the device's zone: "Today" (also for a later moment), "1 day ago", "3 days ago". */
    fun getElapsedTimeForDaysAgo(millis: Long): String {
        val zone = ZoneId.systemDefault()
        val day = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
        val days = ChronoUnit.DAYS.between(day, LocalDate.now(zone)).toInt()
        return if (days <= 0) {
            context.getString(R.string.elapsed_time_today)
        } else {
            context.resources.getQuantityString(R.plurals.elapsed_time_days_ago, days, days)
        }
    }
}
