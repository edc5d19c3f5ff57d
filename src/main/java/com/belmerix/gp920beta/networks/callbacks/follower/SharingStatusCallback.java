/*
 * Reads data.sharing as a boolean for the listener; any failure passes its text to onFail instead.
 */
package com.belmerix.gp920beta.networks.callbacks.follower;

import com.belmerix.gp920beta.networks.callbacks.ServerCallback;
import com.google.gson.JsonObject;

/** Whether the account shares its readings with its followers (true unless paused). */
public class SharingStatusCallback extends ServerCallback {

    public interface Listener {
        void onSuccess(boolean isSharing);

        void onFail(String errorMessage);
    }

    private final Listener listener;

    public SharingStatusCallback(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSuccess(JsonObject answer) {
        // sharing must be present in data: a missing field makes get return null and getAsBoolean
        // throw.
        listener.onSuccess(answer.getAsJsonObject("data").get("sharing").getAsBoolean());
    }

    @Override
    protected void onFail(String errMsg, JsonObject answer) {
        listener.onFail(errMsg);
    }
}
