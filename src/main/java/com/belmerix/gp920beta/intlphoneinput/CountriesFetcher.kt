/*
 * Loads the country table bundled as a raw JSON resource and returns it as a CountryList.
 * getCountries re-reads and re-parses the whole resource on every call, then copies either every
 * entry or only the open ones, keeping file order. The CountryList lookups return positions within
 * that returned list.
 */
package com.belmerix.gp920beta.intlphoneinput

import com.belmerix.GP920Application
import com.belmerix.R
import com.belmerix.utils.SlackTools
import com.belmerix.utils.crashAnalytics.CrashlyticsPackage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

object CountriesFetcher {

	private const val TAG = "CountriesFetcher"

    private fun getJsonFromRaw(): String {
        val stringBuilder = StringBuilder()
        try {
            // A read failure is logged and reported, and the text gathered so far is returned
            // instead of an exception; that text is empty if the failure came before the append.
            val inputStream = GP920Application.getInstance().resources.openRawResource(R.raw.countries)
            BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
                stringBuilder.append(reader.readText())
            }
        } catch (e: IOException) {
            CrashlyticsPackage.logD(TAG, "Occur Error ==> ${e.message}")
            SlackTools.getInstance().sendAppMessageFromSlack(TAG,e.message)
        }
        return stringBuilder.toString()
    }

    fun getCountries(isSpecialMode: Boolean): CountryList {
        // The anonymous TypeToken subclass keeps the ArrayList<Country> element type at runtime,
        // so Gson builds Country objects rather than maps.
        val countries: ArrayList<Country> = Gson().fromJson(getJsonFromRaw(),
            object : TypeToken<ArrayList<Country>>() {}.type
        )

        // Indexes depend on the mode. With entries X open, Y closed and Z open, Z sits at index 1
        // normally but at index 2 in special mode.
        return if (isSpecialMode) {
            CountryList().apply {
                addAll(countries)
            }
        } else {
            CountryList().apply {
                addAll(countries.filter {
                    it.isOpen
                })
            }
        }
    }

    /**
     * Each lookup below scans linearly and returns the first match or -1.
     */
    class CountryList : ArrayList<Country>() {
        fun indexOfIso(iso: String): Int {
            for (i in 0 until size) {
                // iso2 is already returned uppercased, and ignoreCase lets callers pass either
                // case.
                if (this[i].iso2.equals(iso, ignoreCase = true)) {
                    return i
                }
            }
            return -1
        }

        fun indexOfDialCode(dialCode: Int): Int {
            for (i in 0 until size) {
                // Countries that share a dial code are not told apart; the earliest in file order
                // wins.
                if (this[i].dialCode == dialCode) {
                    return i
                }
            }
            return -1
        }

        fun indexOfName(name: String): Int {
            for (i in 0 until size) {
                // Unlike the ISO lookup, this match is exact and case-sensitive.
                if (this[i].name == name) {
                    return i
                }
            }
            return -1
        }
    }
}
