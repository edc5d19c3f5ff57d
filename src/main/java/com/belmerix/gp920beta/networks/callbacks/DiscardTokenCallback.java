package com.belmerix.gp920beta.networks.callbacks;

import com.belmerix.gp920beta.networks.CallbackUtil;
import com.google.gson.JsonObject;

/** Logout goes on (discard_token_finish) whether or not the server took the token back. */
public class DiscardTokenCallback extends ServerCallback {

    @Override
    protected void onSuccess(JsonObject answer) {
        CallbackUtil.postEvent("com.belmerix.gp920.discard_token_finish", null);
    }

    @Override
    protected void onFail(String errMsg, JsonObject answer) {
        CallbackUtil.postEvent("com.belmerix.gp920.discard_token_finish", null);
    }
}
