/*
 * Checks CountriesFetcher.getCountries. Passing true returns every country, including closed ones,
 * while false returns only the open ones in the same order. Lookups by ISO code (ignoring case),
 * dial code and name give -1 when nothing matches.
 */
package com.belmerix.gp920beta.intlphoneinput

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CountriesFetcherTest {

    @Test
    fun specialModeKeepsEveryCountryAndNormalModeOnlyOpenOnes() {
        val all = CountriesFetcher.getCountries(true)
        val open = CountriesFetcher.getCountries(false)
        for (iso in listOf("TW", "CN", "AU", "US", "PR", "TH", "MY")) {
            assertTrue(iso, all.indexOfIso(iso) >= 0)
        }
        assertTrue(all.any { !it.isOpen })
        // Comparing the ISO lists in order shows the open list is the full list filtered, not
        // re-sorted.
        assertEquals(all.filter { it.isOpen }.map { it.iso2 }, open.map { it.iso2 })
        assertEquals(-1, open.indexOfIso("CN"))
    }

    @Test
    fun lookupsIgnoreIsoCaseAndAnswerMinusOneWhenMissing() {
        val countries = CountriesFetcher.getCountries(true)
        val taiwan = countries.indexOfIso("tw")
        assertEquals(taiwan, countries.indexOfIso("TW"))
        assertEquals(886, countries[taiwan].dialCode)
        assertEquals(taiwan, countries.indexOfDialCode(886))
        assertEquals(taiwan, countries.indexOfName("Taiwan"))
        // US and PR are both in the list, and dial code 1 must resolve to the US index.
        assertEquals(countries.indexOfIso("US"), countries.indexOfDialCode(1))
        assertEquals(-1, countries.indexOfIso("ZZ"))
        assertEquals(-1, countries.indexOfDialCode(999))
        assertEquals(-1, countries.indexOfName("Atlantis"))
    }
}
