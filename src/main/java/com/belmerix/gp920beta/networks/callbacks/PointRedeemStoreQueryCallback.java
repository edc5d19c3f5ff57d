/*
 * Passes the domain field of the answer's data to the listener, or the failure text to onFail.
 */
package com.belmerix.gp920beta.networks.callbacks;

import com.belmerix.utils.JsonUtils;
import com.google.gson.JsonObject;

/** The redeem domain of a points-coupon store. */
public class PointRedeemStoreQueryCallback extends ServerCallback {

    public interface Listener {
        void onSuccess(String domain);

        void onFail(String errMsg);
    }

    private final Listener listener;

    public PointRedeemStoreQueryCallback(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSuccess(JsonObject answer) {
        listener.onSuccess(JsonUtils.INSTANCE.getString(answer.getAsJsonObject("data"), "domain"));
    }

    /**
     * errMsg is the server's errMsg for a FAIL result. Otherwise it is text the base class builds:
     * the exception message, "HTTP " plus the status, or "invalid JSON".
     */
    @Override
    protected void onFail(String errMsg, JsonObject answer) {
        listener.onFail(errMsg);
    }
}
