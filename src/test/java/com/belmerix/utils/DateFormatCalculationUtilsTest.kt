/*
 * Checks that the same timestamp text is read either as UTC or in the default time zone.
 */
package com.belmerix.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.TimeZone

class DateFormatCalculationUtilsTest {

    @Test
    fun dateIsReadAsUtcOrInTheDeviceZone() {
        val default = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"))
        try {
            val utc = DateFormatCalculationUtils.getTimeToMillisecond("yyyyMMddHHmmss", "20240101233000", true)
            val local = DateFormatCalculationUtils.getTimeToMillisecond("yyyyMMddHHmmss", "20240101233000", false)
            // Read as UTC, the text gives 1704151800000 ms. Taipei runs eight hours ahead of UTC,
            // so the same wall time read there comes eight hours earlier.
            assertEquals(1704151800000L, utc)
            assertEquals(8 * 3600_000L, utc - local)
        } finally {
            // Restoring the zone keeps other tests in the same JVM unaffected.
            TimeZone.setDefault(default)
        }
    }
}
