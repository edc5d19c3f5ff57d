/*
 * Checks that getElapsedTimeForDaysAgo counts calendar days in the default zone. Today's midnight
 * reads "Today", and so does a time two days ahead. One millisecond before today's midnight reads
 * "1 day ago", and one millisecond before the midnight two days back reads "3 days ago".
 */
package com.belmerix.gp920beta.utilities

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class ElapsedTimeTest {

    @Test
    fun countsCalendarDaysInTheDeviceZone() {
        val elapsed = ElapsedTime(ApplicationProvider.getApplicationContext())
        fun startOfDay(daysAgo: Long) =
            LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

        assertEquals("Today", elapsed.getElapsedTimeForDaysAgo(startOfDay(0)))
        assertEquals("Today", elapsed.getElapsedTimeForDaysAgo(startOfDay(-2)))
        assertEquals("1 day ago", elapsed.getElapsedTimeForDaysAgo(startOfDay(0) - 1))
        assertEquals("3 days ago", elapsed.getElapsedTimeForDaysAgo(startOfDay(2) - 1))
    }
}
