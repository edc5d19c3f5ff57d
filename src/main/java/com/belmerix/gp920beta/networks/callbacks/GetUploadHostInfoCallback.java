/*
 * Builds a HostInfo from the url and token fields of the answer's data for the listener. Failures
 * fall to the base class's empty onFail, so the listener is not called then.
 */
package com.belmerix.gp920beta.networks.callbacks;

import com.belmerix.ui.module.ju_bao.feed_back.model.HostInfo;
import com.belmerix.utils.JsonUtils;
import com.google.gson.JsonObject;

/** Where (and with which token) a log zip may be uploaded. */
public class GetUploadHostInfoCallback extends ServerCallback {

    public interface GetUploadHostInfoListener {
        void onSuccess(HostInfo hostInfo);
    }

    private final GetUploadHostInfoListener listener;

    public GetUploadHostInfoCallback(GetUploadHostInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSuccess(JsonObject answer) {
        JsonObject data = answer.getAsJsonObject("data");
        listener.onSuccess(new HostInfo(JsonUtils.INSTANCE.getString(data, "url"), JsonUtils.INSTANCE.getString(data, "token")));
    }
}
