package com.belmerix.ble.bpm;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ParcelUuid;

import com.belmerix.ble.MeterLink;
import com.belmerix.ble.StandInBloodPressureMeter;
import com.belmerix.ble.base.BleManager;

/**
 * Replacement for the maker's BLE library (not served): links to a blood-pressure meter (a
 * StandInBloodPressureMeter) and hands its newest measurement to the listener. A device that is
 * no blood-pressure meter sends nothing.
 */
public class BloodPressureBleManager implements BleManager {

    public interface Listener {
        void onMeasurement(int systolic, int diastolic, int pulse);
    }

    /** The Blood Pressure service that the meters advertise. */
    public static final ParcelUuid SERVICE = ParcelUuid.fromString("00001810-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Listener listener;
    private MeterLink link;

    public BloodPressureBleManager(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public void connect(BluetoothDevice device) {
        disconnect();
        MeterLink l = new MeterLink(context, device, this::disconnect);
        link = l;
        if (l.meter instanceof StandInBloodPressureMeter) {
            l.then(() -> {
                int[] m = ((StandInBloodPressureMeter) l.meter).newest();
                if (m != null) {
                    listener.onMeasurement(m[0], m[1], m[2]);
                }
                return false;
            }).start();
        }
    }

    @Override
    public void disconnect() {
        if (link != null) {
            link.close();
            link = null;
        }
    }
}
