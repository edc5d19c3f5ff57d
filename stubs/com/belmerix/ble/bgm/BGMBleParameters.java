package com.belmerix.ble.bgm;

import com.belmerix.ble.bgm.common.BGMFLow;
import com.belmerix.ble.bgm.common.BGMHoursDisplay;
import com.belmerix.ble.bgm.common.BGMUnit;

/**
 * Replacement for the maker's BLE library (not served): what MyLifeBleManager writes to the meter
 * and which flow it runs. The counters of an earlier sync are taken but not read by the stand-in.
 */
public class BGMBleParameters {
    public final long uid;
    public final long meterUid;
    public final BGMFLow flow;
    public final BGMHoursDisplay hoursDisplay;
    public final BGMUnit unit;

    public BGMBleParameters(long uid, long meterUid, boolean repairMode, int lastRuid, int totalFromMeter,
                            int transTotal, int transCount, int retryCount,
                            BGMFLow flow, BGMHoursDisplay hoursDisplay, BGMUnit unit) {
        this.uid = uid;
        this.meterUid = meterUid;
        this.flow = flow;
        this.hoursDisplay = hoursDisplay;
        this.unit = unit;
    }
}
