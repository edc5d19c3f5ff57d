package com.belmerix.ble.bgm.belmerix;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.belmerix.ble.MeterLink;
import com.belmerix.ble.StandInMeter;
import com.belmerix.ble.base.BleManager;
import com.belmerix.ble.bgm.belmerix.model.BaseSecurityRecord;
import com.belmerix.ble.bgm.belmerix.model.BelmerixBleParameters;
import com.belmerix.event.BgmEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Replacement for the maker's BLE library (not served): pairs with or syncs one Belmerix meter
 * (a StandInMeter) and reports each step as an app broadcast "com.belmerix.android.ble.*" and as
 * the same Intent in a BgmEvent on EventBus. Pairing: connected, ble_bonding (when not bonded
 * yet), ble_pair_finish, the uid write, brand, model, firmware, error log and battery,
 * meter_sync_finish. A sync skips bonding and the uid write and sends
 * get_ruid_and_total_from_meter, then get_glucose and syncing for each new reading before the
 * finish. The meter then switches off: disconnected.
 */
public class BelmerixBleManager implements BleManager {

    public interface BleLogListener {
        void onAppendBleLog(String log);
    }

    private static final String ACTION = "com.belmerix.android.ble.";
    private static BelmerixBleManager instance;
    private Context context;
    private BelmerixBleParameters params;
    private BleLogListener logListener;
    private MeterLink link;

    public static synchronized BelmerixBleManager getInstance(Context context, BelmerixBleParameters params, BleLogListener logListener) {
        if (instance == null) {
            instance = new BelmerixBleManager();
        }
        instance.context = context.getApplicationContext();
        instance.params = params;
        instance.logListener = logListener;
        return instance;
    }

    @Override
    public void connect(BluetoothDevice device) {
        if (link != null) {
            link.close();
        }
        MeterLink l = new MeterLink(context, device, this::disconnect);
        link = l;
        logListener.onAppendBleLog("connect " + device.getName());
        StandInMeter meter = l.meter;
        if (meter == null) {
            l.after(MeterLink.CONNECT_TIMEOUT_MS, () -> {
                report(intent("get_error_code").putExtra("error_code", 133));
                end(true, true, false);
            });
            return;
        }
        l.then(() -> report(intent("connected")));
        if (params.isPair) {
            l.then(() -> device.getBondState() == BluetoothDevice.BOND_BONDED
                    || report(intent("ble_bonding").putExtra("bluetooth_device", device)));
            l.then(() -> l.bond() ? report(intent("ble_pair_finish")) : end(true, false, false));
            l.then(() -> meter.writeUid(params.meterUid != 0 ? params.meterUid : params.uid) || end(true, true, true));
        }
        l.then(() -> report(intent("get_brand_name").putExtra("brand_name", meter.getBrand())));
        l.then(() -> report(intent("get_model_name").putExtra("model_name", meter.getModel())));
        l.then(() -> report(intent("get_firmware_version").putExtra("firmware_version", meter.getFirmware())));
        l.then(() -> report(intent("get_ten_error_code_and_battery_voltage")
                .putParcelableArrayListExtra("ten_error_code", meter.getErrors())
                .putExtra("battery_voltage", meter.getBatteryVoltage())
                .putExtra("bluetooth_device", device)));
        List<BaseSecurityRecord> unsent = meter.unsent();
        if (!params.isPair) {
            l.then(() -> report(intent("get_ruid_and_total_from_meter")
                    .putExtra("ruid_from_meter", meter.getLastRuid())
                    .putExtra("total_from_meter", meter.getLastRuid())
                    .putExtra("trans_total_from_meter", unsent.size())));
            for (int i = 0; i < unsent.size(); i++) {
                BaseSecurityRecord record = unsent.get(i);
                int count = i + 1;
                l.then(() -> report(intent("get_glucose").putExtra("glucose_value", record))
                        && report(intent("syncing").putExtra("percent", count * 100.0 / unsent.size())
                        .putExtra("trans_count_from_meter", count)));
            }
        }
        l.then(() -> {
            if (!params.isPair) {
                meter.markSent(unsent.size());
            }
            report(intent("meter_sync_finish"));
            l.after(MeterLink.POWER_OFF_MS, () -> end(false, true, false));
            return false;
        });
        l.start();
    }

    @Override
    public void disconnect() {
        end(false, true, false);
    }

    private boolean end(boolean hasError, boolean bondingPermission, boolean writeUidFailed) {
        MeterLink l = link;
        if (l != null) {
            link = null;
            l.close();
            report(intent("disconnected").putExtra("has_error_in_pair", hasError)
                    .putExtra("bonding_permission", bondingPermission)
                    .putExtra("write_uid_failed", writeUidFailed)
                    .putExtra("bluetooth_device", l.device));
        }
        return false;
    }

    private Intent intent(String action) {
        return new Intent(ACTION + action).setPackage(context.getPackageName());
    }

    private boolean report(Intent intent) {
        logListener.onAppendBleLog(intent.getAction());
        context.sendBroadcast(intent);
        EventBus.getDefault().post(new BgmEvent(intent));
        return true;
    }
}
