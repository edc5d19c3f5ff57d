package com.belmerix.ble.bgm;

import android.bluetooth.BluetoothDevice;

import com.belmerix.ble.bgm.mylife.model.MyLifeGlucoseRecord;

/** Replacement for the maker's BLE library (not served): what MyLifeBleManager reports, in this order. */
public interface BGMBleManagerListener {
    void onLogged(String log);

    void onConnected();

    void onBondingRequired(BluetoothDevice device);

    void onPairingRequestReceived(BluetoothDevice device, int variant);

    void onBonded(BluetoothDevice device);

    void onGetModelName(String modelName);

    void onGetFirmwareVersion(String firmwareVersion);

    void onGetTransTotal(int transTotal);

    void onGetGlucoseRecord(MyLifeGlucoseRecord glucoseRecord);

    void onMeterSyncFinish();

    /** An empty message is a normal end of the link; any other text names the failure. */
    void onDisconnected(String message);
}
