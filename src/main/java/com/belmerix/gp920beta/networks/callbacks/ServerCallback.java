package com.belmerix.gp920beta.networks.callbacks;

import android.content.Context;

import com.belmerix.GP920Application;
import com.belmerix.gp920beta.networks.CallbackUtil;
import com.belmerix.gp920beta.utilities.CheckJsonFormat;
import com.belmerix.utils.JsonUtils;
import com.belmerix.utils.Logger;
import com.belmerix.utils.LoggerType;
import com.belmerix.utils.ResultStatus;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The answer handling the server callbacks share (as in SyncListCallback): network and HTTP errors go
 * through CallbackUtil, the body must be a JSON object, and its "result" decides between
 * onSuccess and onFail.
 */
public abstract class ServerCallback implements Callback {

    protected final Context context = GP920Application.getInstance();
    protected final String tag = getClass().getSimpleName();

    /** A SUCCESS answer. */
    protected abstract void onSuccess(JsonObject answer);

    /** Any other outcome: no answer, a non-2xx one, invalid JSON, or a FAIL result with its errMsg. */
    protected void onFail(String errMsg, JsonObject answer) {
    }

    @Override
    public void onFailure(Call call, IOException e) {
        CallbackUtil.baseOnFailure(context, call, e, this);
        onFail(String.valueOf(e.getMessage()), null);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        CallbackUtil.removeFailCount(call);
        if (!response.isSuccessful()) {
            CallbackUtil.responseFail(response, this, context);
            onFail("HTTP " + response.code(), null);
            return;
        }
        String body = response.peekBody(1048576L).string();
        if (!CheckJsonFormat.isJsonValid(call, response, tag)) {
            onFail("invalid JSON", null);
            return;
        }
        JsonObject answer = JsonParser.parseString(body).getAsJsonObject();
        if (ResultStatus.valueOf(JsonUtils.INSTANCE.getInt(answer, "result")) == ResultStatus.SUCCESS) {
            onSuccess(answer);
        } else {
            String errMsg = JsonUtils.INSTANCE.getString(answer, "errMsg");
            Logger.appendLog(LoggerType.API, tag, "result FAIL: " + errMsg);
            onFail(errMsg, answer);
        }
    }
}
