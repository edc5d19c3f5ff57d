package com.belmerix.gp920beta.networks.callbacks;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.google.gson.JsonObject;

/**
 * Whether this account may pair the meter: meter_check_success with the device and the uid to
 * write into it, meter_check_ban for a meter no longer supported on this server, else
 * meter_check_denied.
 */
public class MeterBindCheckCallback extends ServerCallback {

    private final BluetoothDevice device;

    public MeterBindCheckCallback(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    protected void onSuccess(JsonObject answer) {
        int meterUid = answer.getAsJsonObject("data").get("meterUid").getAsInt();
        context.sendBroadcast(new Intent("com.belmerix.gp920.meter_check_success")
                .putExtra("device", device).putExtra("deviceUid", meterUid));
    }

    @Override
    protected void onFail(String errMsg, JsonObject answer) {
        boolean ban = answer != null && answer.has("ban");
        context.sendBroadcast(new Intent(ban ? "com.belmerix.gp920.meter_check_ban" : "com.belmerix.gp920.meter_check_denied"));
    }
}
