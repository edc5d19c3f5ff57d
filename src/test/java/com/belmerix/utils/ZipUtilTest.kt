/*
 * Checks the upload area chosen from a country code and a server name.
 */
package com.belmerix.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class ZipUtilTest {

    @Test
    fun onlyTaiwanAndChinaUploadToTheirOwnArea() {
        assertEquals("TW", ZipUtil.getAreaCode("TW", "GLOBAL"))
        assertEquals("CN", ZipUtil.getAreaCode("CN", "CHINA"))
        // Only TW and CN keep their own code; any other country gets the server name.
        assertEquals("GLOBAL", ZipUtil.getAreaCode("AU", "GLOBAL"))
    }
}
