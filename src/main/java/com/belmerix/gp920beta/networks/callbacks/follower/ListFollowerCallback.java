/*
 * Builds a Follower from the id and name of each entry in the data array and passes the list on
 * before any avatar download starts. Entries with an avatar field then have that URL downloaded
 * through NetworkController into the follower avatar folder, under the follower's id. A shared
 * counter starts at the number of such entries and drops in each download's Done callback. The
 * completion broadcast goes out when it reaches zero.
 */
package com.belmerix.gp920beta.networks.callbacks.follower;

import android.content.Intent;

import com.belmerix.database.entity.follower.Follower;
import com.belmerix.gp920beta.networks.NetworkController;
import com.belmerix.gp920beta.networks.callbacks.ServerCallback;
import com.belmerix.utils.AvatarType;
import com.belmerix.utils.JsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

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

    /** Each follower's avatar ("avatar", a URL) is downloaded into avatar/follower/(id); a broadcast tells when all are in. */
    @Override
    protected void onSuccess(JsonObject answer) {
        List<Follower> followers = new ArrayList<>();
        List<JsonObject> withAvatar = new ArrayList<>();
        for (JsonElement element : answer.getAsJsonArray("data")) {
            JsonObject item = element.getAsJsonObject();
            followers.add(new Follower(JsonUtils.INSTANCE.getString(item, "id"), JsonUtils.INSTANCE.getString(item, "name")));
            if (item.has("avatar")) withAvatar.add(item);
        }
        listener.onSuccess(followers);
        File folder = new File(context.getFilesDir(), AvatarType.Follower.getDirectory());
        // mkdirs does nothing when the folder already exists, and its result is not checked.
        folder.mkdirs();
        // Atomic so that Done callbacks finishing concurrently still count correctly. With three
        // avatars it starts at 3, and the third callback brings it to 0.
        AtomicInteger left = new AtomicInteger(withAvatar.size());
        for (JsonObject item : withAvatar) {
            NetworkController.getInstance().download(JsonUtils.INSTANCE.getString(item, "avatar"),
                    new File(folder, JsonUtils.INSTANCE.getString(item, "id")), null, (file, code) -> {
                        // Failed downloads count too, since Done also runs with a null file, so
                        // the broadcast means all downloads ended, not that all succeeded. With no
                        // avatars the loop never runs and no broadcast is sent.
                        if (left.decrementAndGet() == 0) {
                            context.sendBroadcast(new Intent("com.belmerix.gp920.follower_avatar_download_complete"));
                        }
                    });
        }
    }

    @Override
    protected void onFail(String errMsg, JsonObject answer) {
        listener.onFail(errMsg);
    }
}
