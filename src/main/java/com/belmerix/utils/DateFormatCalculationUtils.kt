package com.belmerix.utils

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Locale
import java.util.TimeZone

object DateFormatCalculationUtils {

    /** Epoch milliseconds of [date] written in [pattern], read as UTC when [isUTC], else in the device's zone. */
    fun getTimeToMillisecond(pattern: String, date: String, isUTC: Boolean): Long {
        val format = SimpleDateFormat(pattern, Locale.US)
        if (isUTC) format.timeZone = TimeZone.getTimeZone("UTC")
        return format.parse(date)!!.time
    }

    fun getPreviousDay(days: Int): LocalDate = LocalDate.now().minusDays(days.toLong())
}
