package com.belmerix.ble.bgm.mylife;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.belmerix.ble.MeterLink;
import com.belmerix.ble.StandInMeter;
import com.belmerix.ble.bgm.BGMBleManagerListener;
import com.belmerix.ble.bgm.BGMBleParameters;
import com.belmerix.ble.bgm.belmerix.model.BaseSecurityRecord;
import com.belmerix.ble.bgm.common.BGMFLow;
import com.belmerix.ble.bgm.mylife.model.MyLifeGlucoseRecord;

import java.util.List;

/**
 * Replacement for the maker's BLE library (not served): pairs with or syncs a MyLife meter (a
 * StandInMeter) and reports each step to its BGMBleManagerListener, in the listener's order.
 */
public class MyLifeBleManager {
    private final Context context;
    private final BGMBleManagerListener listener;
    private MeterLink link;

    public MyLifeBleManager(Context context, BGMBleManagerListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void connect(BGMBleParameters params, BluetoothDevice device) {
        if (link != null) {
            link.close();
        }
        MeterLink l = new MeterLink(context, device, () -> disconnect(""));
        link = l;
        listener.onLogged("connect " + device.getName());
        StandInMeter meter = l.meter;
        if (meter == null) {
            l.after(MeterLink.CONNECT_TIMEOUT_MS, () -> end("GATT error 133"));
            return;
        }
        boolean pair = params.flow == BGMFLow.PAIR;
        l.then(() -> {
            listener.onConnected();
            return true;
        });
        if (pair) {
            l.then(() -> {
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    listener.onBondingRequired(device);
                    listener.onPairingRequestReceived(device, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION);
                }
                return true;
            });
            l.then(() -> {
                if (!l.bond()) {
                    return end("bonding refused");
                }
                listener.onBonded(device);
                return true;
            });
            l.then(() -> meter.writeUid(params.meterUid != 0 ? params.meterUid : params.uid) || end("write uid failed"));
        }
        l.then(() -> {
            listener.onGetModelName(meter.getModel());
            listener.onGetFirmwareVersion(meter.getFirmware());
            return true;
        });
        List<BaseSecurityRecord> unsent = meter.unsent();
        if (!pair) {
            l.then(() -> {
                listener.onGetTransTotal(unsent.size());
                return true;
            });
            for (BaseSecurityRecord record : unsent) {
                l.then(() -> {
                    listener.onGetGlucoseRecord(new MyLifeGlucoseRecord(record.getGlucose(), record.getDateTime()));
                    return true;
                });
            }
        }
        l.then(() -> {
            if (!pair) {
                meter.markSent(unsent.size());
            }
            listener.onMeterSyncFinish();
            l.after(MeterLink.POWER_OFF_MS, () -> end(""));
            return false;
        });
        l.start();
    }

    public void disconnect(String message) {
        end(message);
    }

    private boolean end(String message) {
        if (link != null) {
            link.close();
            link = null;
            listener.onLogged("disconnected " + message);
            listener.onDisconnected(message);
        }
        return false;
    }
}
