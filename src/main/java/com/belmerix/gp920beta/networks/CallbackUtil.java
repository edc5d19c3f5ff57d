package com.belmerix.gp920beta.networks;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.belmerix.R;
import com.belmerix.event.NetworkEvent;
import com.belmerix.utils.Logger;
import com.belmerix.utils.LoggerType;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** What every server callback does when a request fails: log it and tell the screens. */
public class CallbackUtil {

    /** Failures in a row per endpoint, cleared by the endpoint's next answer. */
    private static final Map<String, Integer> failCounts = new ConcurrentHashMap<>();

    /** No answer at all. A cancelled request (logout) is not reported. */
    public static void baseOnFailure(Context context, Call call, IOException e, Callback callback) {
        String path = call.request().url().encodedPath();
        if (call.isCanceled()) {
            failCounts.remove(path);
            return;
        }
        int count = failCounts.merge(path, 1, Integer::sum);
        Logger.appendLog(LoggerType.API, callback.getClass().getSimpleName(),
                path + " failed " + count + " time(s) in a row: " + e);
        postError("com.belmerix.gp920.check_server_status_wrong", context.getString(R.string.please_check_connection));
    }

    public static void removeFailCount(Call call) {
        failCounts.remove(call.request().url().encodedPath());
    }

    /**
     * A non-2xx answer: 401 means the session token can no longer be renewed, 503 that the server is
     * in maintenance; any other code is shown as a server error.
     */
    public static void responseFail(Response response, Callback callback, Context context) {
        Logger.appendLog(LoggerType.API, callback.getClass().getSimpleName(),
                response.request().url().encodedPath() + " answered HTTP " + response.code());
        response.close();
        if (response.code() == 401) {
            postEvent("com.belmerix.gp920.send_reincarnation_failed", null);
        } else if (response.code() == 503) {
            postEvent("com.belmerix.gp920.remote_server_in_maintenance", null);
        } else {
            postError("com.belmerix.gp920.check_server_status_wrong",
                    context.getString(R.string.network_server_error, response.code()));
        }
    }

    private static void postError(String action, String errMsg) {
        postEvent(action, new Intent().putExtra("errMsg", errMsg));
    }

    /**
     * Posts a NetworkEvent carrying the given extras (may be null) on the main thread, so a screen
     * that registers later in the same start still gets it.
     */
    public static void postEvent(String action, Intent extras) {
        NetworkEvent event = new NetworkEvent();
        event.setAction(action);
        if (extras != null) event.getIntent().putExtras(extras);
        new Handler(Looper.getMainLooper()).post(() -> EventBus.getDefault().post(event));
    }
}
