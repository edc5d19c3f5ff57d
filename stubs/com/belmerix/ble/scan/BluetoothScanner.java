package com.belmerix.ble.scan;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Replacement for the maker's BLE library (not served): scans every advertiser through nordic's
 * scanner and hands each result to the given callback.
 */
public class BluetoothScanner {
    private final ScanCallback callback;
    private boolean scanning;

    public BluetoothScanner(ScanCallback callback) {
        this.callback = callback;
    }

    public void startScan() {
        if (scanning) {
            return;
        }
        scanning = true;
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setUseHardwareFilteringIfSupported(false).build();
        BluetoothLeScannerCompat.getScanner().startScan(null, settings, callback);
    }

    public void stopScan() {
        if (scanning) {
            scanning = false;
            BluetoothLeScannerCompat.getScanner().stopScan(callback);
        }
    }
}
