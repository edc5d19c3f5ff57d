/*
 * Reports a log-zip upload to its listener: onSuccess for a SUCCESS result, onFailed with the
 * error text for any other outcome, including no answer or a non-2xx status.
 */
package com.belmerix.gp920beta.networks.callbacks;

import com.google.gson.JsonObject;

public class UploadZipToServerCallback extends ServerCallback {

    public interface UploadZipToServerListener {
        void onSuccess();

        void onFailed(String errorMsg);
    }

    private final UploadZipToServerListener listener;

    public UploadZipToServerCallback(UploadZipToServerListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSuccess(JsonObject answer) {
        listener.onSuccess();
    }

    @Override
    protected void onFail(String errMsg, JsonObject answer) {
        listener.onFailed(errMsg);
    }
}
