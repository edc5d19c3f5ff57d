package com.belmerix.gp920beta.networks.callbacks;

import android.content.Intent;

import com.belmerix.gp920beta.networks.CallbackUtil;
import com.belmerix.utils.JsonUtils;
import com.google.gson.JsonObject;

/** The number of new comments on the account's records: posted as notice_comment_count ("count"). */
public class CommentCountCallback extends ServerCallback {

    @Override
    protected void onSuccess(JsonObject answer) {
        int count = JsonUtils.INSTANCE.getInt(answer.getAsJsonObject("data"), "count");
        CallbackUtil.postEvent("com.belmerix.gp920.notice_comment_count", new Intent().putExtra("count", count));
    }
}
