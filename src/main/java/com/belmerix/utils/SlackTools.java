package com.belmerix.utils;

import okhttp3.Request;
import okhttp3.Response;

/** Stand-in for the team's Slack channel: messages go to the API log. */
public class SlackTools {

    private static SlackTools instance;

    public static synchronized SlackTools getInstance() {
        if (instance == null) {
            instance = new SlackTools();
        }
        return instance;
    }

    public void sendAppMessageFromSlack(String tag, String msg) {
        Logger.appendLog(LoggerType.API, tag, "slack: " + msg);
    }

    public void sendAppMessageFromSlack(String tag, Request request, Response response, String body, String errMsg) {
        sendAppMessageFromSlack(tag, request.method() + " " + request.url() + " -> "
                + (response == null ? "no response" : response.code()) + " " + body + " " + errMsg);
    }
}
