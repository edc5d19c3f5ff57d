package com.belmerix.gp920beta.networks.callbacks;

import com.belmerix.gp920beta.networks.CallbackUtil;
import com.google.gson.JsonObject;

/** An HbA1c record deleted on the server: the listener runs, then hba1c_delete_successful is posted. */
public class HbA1cDeleteCallback extends ServerCallback {

    public interface Listener {
        void onSuccess();
    }

    private final Listener listener;

    public HbA1cDeleteCallback(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSuccess(JsonObject answer) {
        listener.onSuccess();
        CallbackUtil.postEvent("com.belmerix.gp920.hba1c_delete_successful", null);
    }
}
