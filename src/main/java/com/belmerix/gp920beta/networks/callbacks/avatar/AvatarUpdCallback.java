/*
 * Handles the server's reply to an avatar upload. When "result" maps to SUCCESS, the "key" the
 * server returns is written to the local configuration store under the profile section and the
 * avatar-key name, both taken from string resources. Other results forward errMsg to SlackTools
 * and the Crashlytics logger. Transport failures and non-2xx replies are passed to CallbackUtil,
 * and invalid JSON ends the call without changes.
 */
package com.belmerix.gp920beta.networks.callbacks.avatar;

import android.content.Context;
import android.util.Log;

import com.belmerix.R;
import com.belmerix.gp920beta.database.SQLiteDatabaseManager;
import com.belmerix.gp920beta.networks.CallbackUtil;
import com.belmerix.gp920beta.utilities.CheckJsonFormat;
import com.belmerix.utils.ResultStatus;
import com.belmerix.utils.SlackTools;
import com.belmerix.utils.crashAnalytics.CrashlyticsPackage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AvatarUpdCallback implements Callback {

    private static final String TAG = "AvatarUpdCallback";

    private Context context;
    private JsonParser parser = new JsonParser();

    public AvatarUpdCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        CallbackUtil.baseOnFailure(context, call, e, this);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        CallbackUtil.removeFailCount(call);
        if (response.isSuccessful()) {
            // Peeks up to 1 MiB without consuming the body, so CheckJsonFormat can still read the
            // response.
            String resBody = response.peekBody(1048576L).string();
            boolean isValidJson = CheckJsonFormat.isJsonValid(call, response, TAG);
            Log.d(TAG, "isValidJson: " + isValidJson);
            if (!isValidJson) {
                return;
            }
            JsonObject jsonObject = parser.parse(resBody).getAsJsonObject();
            int result = jsonObject.get("result").getAsInt();
            if (ResultStatus.valueOf(result) == ResultStatus.SUCCESS) {
                // The stored key replaces any previous value under the same section and name.
                // Nothing is written unless the result is SUCCESS.
                String key = jsonObject.get("key").getAsString();
                SQLiteDatabaseManager.getInstance()
                        .provideConfigurationService()
                        .setConfig(
                                context.getString(R.string.config_section_profile),
                                context.getString(R.string.config_name_profile_avatar_key),
                                key
                        );
            } else {
                String errMsg = jsonObject.get("errMsg").getAsString();
                SlackTools.getInstance()
                        .sendAppMessageFromSlack(TAG, call.request(), response, resBody, errMsg);
                // Logged in addition to the Slack report, so the failure's errMsg also reaches the
                // crash-analytics log.
                CrashlyticsPackage.INSTANCE.logD(TAG, "upload avatar failed, errMsg = " + errMsg);
            }
        } else {
            // Non-2xx replies leave the stored avatar key unchanged; handling is left to
            // CallbackUtil.
            CallbackUtil.responseFail(response, this, context);
        }
    }
}
