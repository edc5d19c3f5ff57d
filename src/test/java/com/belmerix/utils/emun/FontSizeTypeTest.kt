/*
 * Checks that a stored font size string maps to its type.
 */
package com.belmerix.utils.emun

import org.junit.Assert.assertEquals
import org.junit.Test

class FontSizeTypeTest {

    @Test
    fun storedValueSelectsTheTypeAndUnknownValuesFallBack() {
        assertEquals(FontSizeType.LARGE, FontSizeType.getType("2"))
        assertEquals(FontSizeType.GENERALLY, FontSizeType.getType("1"))
        // An empty or unknown value such as "9" falls back to GENERALLY, the same as "1".
        assertEquals(FontSizeType.GENERALLY, FontSizeType.getType(""))
        assertEquals(FontSizeType.GENERALLY, FontSizeType.getType("9"))
    }
}
