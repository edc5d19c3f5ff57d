/*
 * Checks which device names count as Bluetooth meters on each server, and which models the China
 * servers ban.
 */
package com.belmerix.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class MeterDeviceUtilsTest {

    @Test
    fun meterNamesDependOnTheServer() {
        val names = listOf("GM5721A2345678", "NM7221A2345678", "GM2321A2345678", "Band 5 GM572", "GM57")
        // The three 14-character names starting GM57, NM72 and GM23 pass on GLOBAL, and CHINA
        // rejects the NM72 one. The band name and the bare four-letter prefix pass on neither.
        assertEquals(listOf(true, true, true, false, false), names.map { MeterDeviceUtils.isBluetoothMeterDevice(it, ServerType.GLOBAL) })
        assertEquals(listOf(true, false, true, false, false), names.map { MeterDeviceUtils.isBluetoothMeterDevice(it, ServerType.CHINA) })
    }

    @Test
    fun onlyChinaServersBanTheRetiredModels() {
        // The GM23 name is banned on CHINA_STAGE but not on GLOBAL, and the GM57 name stays
        // allowed even on CHINA.
        assertEquals(true, MeterDeviceUtils.isBanChinaMeter("GM2321A2345678", ServerType.CHINA_STAGE))
        assertEquals(false, MeterDeviceUtils.isBanChinaMeter("GM2321A2345678", ServerType.GLOBAL))
        assertEquals(false, MeterDeviceUtils.isBanChinaMeter("GM5721A2345678", ServerType.CHINA))
    }
}
