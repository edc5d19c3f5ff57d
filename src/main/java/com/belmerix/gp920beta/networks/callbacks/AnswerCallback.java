package com.belmerix.gp920beta.networks.callbacks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Hands a SUCCESS answer's "data" (an empty object when it has none) to its listener, and any failure as null. */
public class AnswerCallback extends ServerCallback {

    public interface Listener {
        void onAnswer(JsonElement data);
    }

    private final Listener listener;

    public AnswerCallback(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSuccess(JsonObject answer) {
        listener.onAnswer(answer.has("data") ? answer.get("data") : new JsonObject());
    }

    @Override
    protected void onFail(String errMsg, JsonObject answer) {
        listener.onAnswer(null);
    }
}
