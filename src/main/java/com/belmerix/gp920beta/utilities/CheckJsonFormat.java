package com.belmerix.gp920beta.utilities;

import com.belmerix.utils.SlackTools;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class CheckJsonFormat {

    /** Reads (and so consumes) the body; true when it is a JSON object, else the answer is reported to Slack. */
    public static boolean isJsonValid(Call call, Response response, String tag) throws IOException {
        String body = response.body().string();
        try {
            JsonParser.parseString(body).getAsJsonObject();
            return true;
        } catch (JsonParseException | IllegalStateException e) {
            SlackTools.getInstance().sendAppMessageFromSlack(tag, call.request(), response, body, "invalid JSON");
            return false;
        }
    }
}
