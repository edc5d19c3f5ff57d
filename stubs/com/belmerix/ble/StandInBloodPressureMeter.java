package com.belmerix.ble;

import java.util.ArrayList;

/**
 * Stand-in for a Bluetooth blood-pressure meter (a device is not rebuilt). A test or run gives it
 * its name and measurements and switches it on; BloodPressureBleManager finds it by its address
 * over a MeterLink and reads its newest measurement. It advertises the Blood Pressure service 0x1810.
 */
public class StandInBloodPressureMeter extends StandInMeter {
    private final ArrayList<int[]> measurements = new ArrayList<>();

    public StandInBloodPressureMeter(String name) {
        super(name, null, null, null, 0);
    }

    public StandInBloodPressureMeter measure(int systolic, int diastolic, int pulse) {
        measurements.add(new int[]{systolic, diastolic, pulse});
        return this;
    }

    /** Systolic, diastolic and pulse of the newest measurement, null for none. */
    public int[] newest() {
        return measurements.isEmpty() ? null : measurements.get(measurements.size() - 1).clone();
    }

    @Override
    protected int service() {
        return 0x1810;
    }
}
