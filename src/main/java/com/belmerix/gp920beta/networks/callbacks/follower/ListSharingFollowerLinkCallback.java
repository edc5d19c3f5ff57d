/*
 * Turns each entry of the data array into a FollowerInviteLink from its link and date fields,
 * keeping server order, and hands the list to the listener. An empty array gives an empty list.
 */
package com.belmerix.gp920beta.networks.callbacks.follower;

import com.belmerix.database.entity.follower.FollowerInviteLink;
import com.belmerix.gp920beta.networks.callbacks.ServerCallback;
import com.belmerix.utils.JsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** The invite links the account is sharing. */
public class ListSharingFollowerLinkCallback extends ServerCallback {

    public interface Listener {
        void onSuccess(List<FollowerInviteLink> followerInviteLinkList);

        void onFail(String errorMessage);
    }

    private final Listener listener;

    public ListSharingFollowerLinkCallback(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSuccess(JsonObject answer) {
        List<FollowerInviteLink> links = new ArrayList<>();
        // data must be an array of objects; each entry is read only for link and date.
        for (JsonElement element : answer.getAsJsonArray("data")) {
            JsonObject item = element.getAsJsonObject();
            links.add(new FollowerInviteLink(JsonUtils.INSTANCE.getString(item, "link"), JsonUtils.INSTANCE.getString(item, "date")));
        }
        listener.onSuccess(links);
    }

    /**
     * Every failure lands here. The answer is null for network, HTTP or invalid-JSON failures, and
     * errMsg then comes from the base class rather than the server.
     */
    @Override
    protected void onFail(String errMsg, JsonObject answer) {
        listener.onFail(errMsg);
    }
}
