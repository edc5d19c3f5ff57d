package com.belmerix.ble.base;

import android.bluetooth.BluetoothDevice;

/** Replacement for the maker's BLE library (not served): a manager that links to one device. */
public interface BleManager {
    void connect(BluetoothDevice device);

    void disconnect();
}
