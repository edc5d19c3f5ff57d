package com.belmerix.gp920beta.networks.callbacks;

import com.belmerix.utils.JsonUtils;
import com.google.gson.JsonObject;

/** The answer to signing in or registering: the account's uid and name, or why not. */
public class AccountCallback extends ServerCallback {

    public interface Listener {
        void onSignedIn(long uid, String name);

        /** verifyCode is not empty when the account is not registered yet: the code to register it with. */
        void onFail(String errMsg, String verifyCode);
    }

    private final Listener listener;

    public AccountCallback(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSuccess(JsonObject answer) {
        JsonObject data = answer.getAsJsonObject("data");
        listener.onSignedIn(data.get("uid").getAsLong(), JsonUtils.INSTANCE.getString(data, "name"));
    }

    @Override
    protected void onFail(String errMsg, JsonObject answer) {
        listener.onFail(errMsg, answer == null ? "" : JsonUtils.INSTANCE.getString(answer, "verifyCode"));
    }
}
