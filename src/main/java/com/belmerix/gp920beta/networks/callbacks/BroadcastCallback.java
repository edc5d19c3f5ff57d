package com.belmerix.gp920beta.networks.callbacks;

import android.content.Intent;

import com.google.gson.JsonObject;

/** Hands a SUCCESS answer's "data" (as JSON text, extra "data") to the app in a broadcast. */
public class BroadcastCallback extends ServerCallback {

    private final String action;

    public BroadcastCallback(String action) {
        this.action = action;
    }

    @Override
    protected void onSuccess(JsonObject answer) {
        context.sendBroadcast(new Intent(action).putExtra("data", String.valueOf(answer.get("data"))));
    }
}
