package com.belmerix.gp920beta.networks.callbacks;

import com.belmerix.utils.Logger;
import com.belmerix.utils.LoggerType;
import com.google.gson.JsonObject;

/** For answers nothing waits on (meter warranty, blood-pressure upload): the data goes to the API log. */
public class LogCallback extends ServerCallback {

    private final String what;

    public LogCallback(String what) {
        this.what = what;
    }

    @Override
    protected void onSuccess(JsonObject answer) {
        Logger.appendLog(LoggerType.API, tag, what + ": " + answer.get("data"));
    }
}
