/*
 * Broadcasts the outcome of binding the serial given at construction, with the serial as the extra
 * device. A FAIL answer with tiedByOthers also carries enableMove and the holder's account. Any
 * other failure, including no answer at all, broadcasts nothing.
 */
package com.belmerix.gp920beta.networks.callbacks;

import android.content.Intent;

import com.belmerix.utils.JsonUtils;
import com.google.gson.JsonObject;

/** Binding a meter to the account: upload_meter_sn_success, or upload_meter_sn_tied_by_others when another account holds it. */
public class MeterUploadCallback extends ServerCallback {

    private final String serial;

    public MeterUploadCallback(String serial) {
        this.serial = serial;
    }

    @Override
    protected void onSuccess(JsonObject answer) {
        context.sendBroadcast(new Intent("com.belmerix.gp920.upload_meter_sn_success").putExtra("device", serial));
    }

    @Override
    protected void onFail(String errMsg, JsonObject answer) {
        // answer is null for network, HTTP and invalid-JSON failures, hence the check. enableMove
        // must be present with tiedByOthers, or get returns null and getAsBoolean throws.
        if (answer != null && answer.has("tiedByOthers")) {
            context.sendBroadcast(new Intent("com.belmerix.gp920.upload_meter_sn_tied_by_others")
                    .putExtra("enableMove", answer.get("enableMove").getAsBoolean())
                    .putExtra("account", JsonUtils.INSTANCE.getString(answer, "account"))
                    .putExtra("device", serial));
        }
    }
}
