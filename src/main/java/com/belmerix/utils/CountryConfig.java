/*
 * Resolves the account's country from the upper-case two-letter ISO code kept in the
 * "country_config" preferences, and uses "TW" when none is stored. getCountry looks that code up
 * in the country list, which is loaded once and then kept in a field. The server, unit, support
 * and feature getters all read the record getCountry returns. The Taiwan-only features compare the
 * stored code directly instead.
 */
package com.belmerix.utils;

import android.content.Context;

import com.belmerix.GP920Application;
import com.belmerix.gp920beta.intlphoneinput.CountriesFetcher;
import com.belmerix.gp920beta.intlphoneinput.Country;

/** The country the account belongs to, chosen by the ISO code stored at sign-in. */
public class CountryConfig {

    private static final String PREFERENCES = "country_config";
    private static final String KEY_ISO2 = "iso2";
    private static final String DEFAULT_ISO2 = "TW";
    private static CountryConfig instance;

    private CountriesFetcher.CountryList countries;

    public static synchronized CountryConfig getInstance() {
        if (instance == null) {
            instance = new CountryConfig();
        }
        return instance;
    }

    /**
     * The code is stored upper-cased, so "tw" becomes "TW" and the exact comparisons in the is*
     * checks still match.
     */
    public void setIso2(String iso2) {
        GP920Application.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(KEY_ISO2, iso2.toUpperCase()).apply();
    }

    public String getIso2() {
        return GP920Application.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_ISO2, DEFAULT_ISO2);
    }

    public Country getCountry() {
        // The list is fetched on first use only, and later calls reuse this cached copy.
        if (countries == null) {
            countries = CountriesFetcher.INSTANCE.getCountries(true);
        }
        int index = countries.indexOfIso(getIso2());
        // A stored code missing from the list, such as "XX", falls back to the Taiwan record
        // rather than failing.
        return countries.get(index < 0 ? countries.indexOfIso(DEFAULT_ISO2) : index);
    }

    public ServerType getServerType() {
        try {
            // The record's server string must match a ServerType name exactly. Any other string,
            // such as "EU", throws here and gives GLOBAL.
            return ServerType.valueOf(getCountry().getServer());
        } catch (IllegalArgumentException e) {
            return ServerType.GLOBAL;
        }
    }

    public Unit getUnit() {
        return Unit.Companion.getUnit(getCountry().getUnit());
    }

    public String getSupportURL() {
        return getCountry().getSupportURL();
    }

    public int getDialCode() {
        return getCountry().getDialCode();
    }

    public boolean isTaiwan() {
        return "TW".equals(getIso2());
    }

    public boolean isAustralia() {
        return "AU".equals(getIso2());
    }

    public boolean isUnitedStates() {
        return "US".equals(getIso2());
    }

    public boolean isPuertoRico() {
        return "PR".equals(getIso2());
    }

    public boolean isThailand() {
        return "TH".equals(getIso2());
    }

    /**
     * These three features follow the stored code alone, not the country record.
     */
    public boolean isOpenUidTransfer() {
        return isTaiwan();
    }

    public boolean isAllowSyncBpmWithBle() {
        return isTaiwan();
    }

    public boolean isOpenFontSize() {
        return isTaiwan();
    }

    public boolean isOpenHealthDataPage() {
        return getCountry().isOpenHealthDataPage();
    }

    public boolean isZenDesk() {
        return getCountry().isOpenZenDesk();
    }

    public boolean isPoint() {
        return getCountry().isOpenPoint();
    }

    /**
     * An empty URL in the country record means there is no support link.
     */
    public boolean isHasSupportURL() {
        return !getSupportURL().isEmpty();
    }
}
