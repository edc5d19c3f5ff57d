package com.belmerix.ble.bgm.common;

/** Replacement for the maker's BLE library (not served): the meter's display unit. */
public enum BGMUnit {
    MG_DL, MMOL
}
