package com.belmerix.ble.bgm.common;

/** Replacement for the maker's BLE library (not served): pair a new meter, or sync a paired one. */
public enum BGMFLow {
    PAIR, SYNC
}
