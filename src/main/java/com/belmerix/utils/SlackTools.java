/*
 * Sends text messages to Slack through NetworkController.sendSlack, after first writing each one
 * to the API log. A lazily created singleton serves both overloads. The five-argument overload
 * condenses a request and its outcome into one line and passes it to the two-argument one. Any
 * send error, whether thrown at once or reported later, is only logged.
 */
package com.belmerix.utils;

import com.belmerix.gp920beta.networks.NetworkController;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/** Messages for the team's Slack channel: written to the API log and posted to the server's Slack endpoint. */
public class SlackTools {

    private static final String TAG = "SlackTools";
    private static SlackTools instance;

    public static synchronized SlackTools getInstance() {
        if (instance == null) {
            instance = new SlackTools();
        }
        return instance;
    }

    public void sendAppMessageFromSlack(String tag, String msg) {
        Logger.appendLog(LoggerType.API, tag, "slack: " + msg);
        try {
            // No attachment is sent. The tag is prefixed in brackets, e.g. "[Login] timeout".
            NetworkController.getInstance().sendSlack("[" + tag + "] " + msg, null, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.appendLog(LoggerType.API, TAG, "not sent: " + e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Closing the response releases the OkHttp connection; the body is never read.
                    response.close();
                }
            });
        } catch (IOException e) {
            Logger.appendLog(LoggerType.API, TAG, "not sent: " + e);
        }
    }

    public void sendAppMessageFromSlack(String tag, Request request, Response response, String body, String errMsg) {
        // A null response is written as "no response" in place of the status code.
        sendAppMessageFromSlack(tag, request.method() + " " + request.url() + " -> "
                + (response == null ? "no response" : response.code()) + " " + body + " " + errMsg);
    }
}
