/*
 * Runs as its own thread, so call start(). It gathers the files directly inside the log directory,
 * plus those of the database directory when withDatabase is set. It zips them into the cache
 * directory and sends the zip with msg through NetworkController.sendSlack. The outcome reaches
 * listeners as a CallbackUtil event, and the zip is deleted once the send has ended.
 */
package com.belmerix.utils;

import android.content.Context;

import com.belmerix.gp920beta.networks.CallbackUtil;
import com.belmerix.gp920beta.networks.NetworkController;

import com.google.gson.JsonParser;

import net.lingala.zip4j.ZipFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Zips the app's logs (and, with withDatabase, its database files, e.g. before a logout wipes them)
 * and sends them to the team's Slack channel with msg; reports slack_send_success or slack_send_fail.
 */
public class UploadLogToSlack extends Thread {

    private static final String SUCCESS = "com.belmerix.gp920.slack_send_success";
    private static final String FAIL = "com.belmerix.gp920.slack_send_fail";

    private final Context context;
    private final String msg;
    private final boolean withDatabase;

    public UploadLogToSlack(Context context, String msg, boolean withDatabase) {
        // Keeping the application context stops the thread from holding on to an activity.
        this.context = context.getApplicationContext();
        this.msg = msg;
        this.withDatabase = withDatabase;
    }

    @Override
    public void run() {
        // The list is copied into an ArrayList because Arrays.asList is fixed-size and addAll
        // would throw.
        List<File> files = new ArrayList<>(list(Logger.logDirectory()));
        if (withDatabase) {
            files.addAll(list(context.getDatabasePath("any").getParentFile()));
        }
        // The millisecond timestamp keeps concurrent uploads from sharing one zip.
        File zip = new File(context.getCacheDir(), "log_" + System.currentTimeMillis() + ".zip");
        try {
            // With no files nothing is zipped, and the message is sent alone with a null
            // attachment.
            if (!files.isEmpty()) {
                new ZipFile(zip).addFiles(files);
            }
            NetworkController.getInstance().sendSlack(msg, files.isEmpty() ? null : zip, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    zip.delete();
                    CallbackUtil.postEvent(FAIL, null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    zip.delete();
                    boolean ok;
                    try {
                        // Success needs both a 2xx status and a JSON body whose "ok" is true. A
                        // 200 answer with {"ok":false} reports FAIL.
                        ok = response.isSuccessful() && JsonParser.parseString(response.body().string()).getAsJsonObject().get("ok").getAsBoolean();
                    } catch (RuntimeException e) {
                        ok = false;
                    }
                    CallbackUtil.postEvent(ok ? SUCCESS : FAIL, null);
                }
            });
        } catch (IOException e) {
            zip.delete();
            Logger.appendLog(LoggerType.API, "UploadLogToSlack", "not sent: " + e);
            CallbackUtil.postEvent(FAIL, null);
        }
    }

    private static List<File> list(File directory) {
        // listFiles gives null for a missing directory. Only plain files are kept, and
        // subdirectories are skipped.
        File[] files = directory == null ? null : directory.listFiles(File::isFile);
        return files == null ? new ArrayList<>() : Arrays.asList(files);
    }
}
