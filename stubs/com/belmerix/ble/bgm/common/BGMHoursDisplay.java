package com.belmerix.ble.bgm.common;

/** Replacement for the maker's BLE library (not served): the meter's clock format. */
public enum BGMHoursDisplay {
    _12, _24
}
