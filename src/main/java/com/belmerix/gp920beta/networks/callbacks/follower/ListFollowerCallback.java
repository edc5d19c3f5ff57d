package com.belmerix.gp920beta.networks.callbacks.follower;

import com.belmerix.database.entity.follower.Follower;
import com.belmerix.gp920beta.networks.callbacks.ServerCallback;
import com.belmerix.utils.JsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** The followers the server holds for the account. */
public class ListFollowerCallback extends ServerCallback {

    public interface Listener {
        void onSuccess(List<Follower> followerList);

        void onFail(String errorMessage);
    }

    private final Listener listener;

    public ListFollowerCallback(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSuccess(JsonObject answer) {
        List<Follower> followers = new ArrayList<>();
        for (JsonElement element : answer.getAsJsonArray("data")) {
            JsonObject item = element.getAsJsonObject();
            followers.add(new Follower(JsonUtils.INSTANCE.getString(item, "id"), JsonUtils.INSTANCE.getString(item, "name")));
        }
        listener.onSuccess(followers);
    }

    @Override
    protected void onFail(String errMsg, JsonObject answer) {
        listener.onFail(errMsg);
    }
}
