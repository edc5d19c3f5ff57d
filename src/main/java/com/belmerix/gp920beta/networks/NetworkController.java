/*
 * Sends the app's server calls through one OkHttpClient owned by a process-wide singleton. Each
 * public method builds a JSON body, mostly starting from body() with the profile's uid. post()
 * then enqueues the request and returns at once, and the answer later reaches the matching
 * callback class on a client thread. The base URL is read from shared preferences on every
 * request, so setBaseUrl affects the next call. The zip upload, the slack message and the plain
 * download do not go through post() and reach other URLs.
 */
package com.belmerix.gp920beta.networks;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.belmerix.GP920Application;
import com.belmerix.R;
import com.belmerix.database.entity.health_data.HealthData;
import com.belmerix.gp920beta.models.GlucoseRecordEntity;
import com.belmerix.gp920beta.models.MeterInfo;
import com.belmerix.gp920beta.models.NoteEntity;
import com.belmerix.gp920beta.networks.callbacks.AccountCallback;
import com.belmerix.gp920beta.networks.callbacks.AnswerCallback;
import com.belmerix.gp920beta.networks.callbacks.BroadcastCallback;
import com.belmerix.gp920beta.networks.callbacks.CommentCountCallback;
import com.belmerix.gp920beta.networks.callbacks.DiscardTokenCallback;
import com.belmerix.gp920beta.networks.callbacks.DownloadCallback;
import com.belmerix.gp920beta.networks.callbacks.GetUploadHostInfoCallback;
import com.belmerix.gp920beta.networks.callbacks.HbA1cDeleteCallback;
import com.belmerix.gp920beta.networks.callbacks.HealthDataSyncCallback;
import com.belmerix.gp920beta.networks.callbacks.LogCallback;
import com.belmerix.gp920beta.networks.callbacks.MeterBindCheckCallback;
import com.belmerix.gp920beta.networks.callbacks.MeterListCallback;
import com.belmerix.gp920beta.networks.callbacks.MeterUploadCallback;
import com.belmerix.gp920beta.networks.callbacks.PointRedeemStoreQueryCallback;
import com.belmerix.gp920beta.networks.callbacks.SectionDownloadCallback;
import com.belmerix.gp920beta.networks.callbacks.SyncListCallback;
import com.belmerix.gp920beta.networks.callbacks.UploadNoteTextCallback;
import com.belmerix.gp920beta.networks.callbacks.UploadZipToServerCallback;
import com.belmerix.gp920beta.networks.callbacks.avatar.AvatarUpdCallback;
import com.belmerix.gp920beta.networks.callbacks.follower.ListFollowerCallback;
import com.belmerix.gp920beta.networks.callbacks.follower.ListSharingFollowerLinkCallback;
import com.belmerix.gp920beta.networks.callbacks.follower.SharingStatusCallback;
import com.belmerix.gp920beta.utilities.Profile;
import com.belmerix.ui.module.ju_bao.feed_back.model.HostInfo;
import com.belmerix.ui.module.tell_us_about_you.model.IntentTellUsAboutYouData;
import com.belmerix.utils.CountryConfig;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Every request to the app's server. Each sends a JSON object carrying the signed-in uid to
 * {base URL}api/{name} and hands the answer to its callback. The base URL is one setting.
 */
public class NetworkController {

    /**
     * Every JSON body is sent with this type; the charset tells OkHttp to encode the string as
     * UTF-8.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final String PREFERENCES = "server";
    private static final String KEY_BASE_URL = "base_url";

    private static NetworkController instance;

    /**
     * All calls share this client's connection pool and dispatcher, which isBusy and
     * cancelAllRequest inspect and control.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Synchronized so that two threads calling first at once cannot each build their own
     * controller and client.
     */
    public static synchronized NetworkController getInstance() {
        if (instance == null) {
            instance = new NetworkController();
        }
        return instance;
    }

    /**
     * The application object is used, so the singleton holds no activity.
     */
    private Context context() {
        return GP920Application.getInstance();
    }

    /** The server setting: where every request goes (ends in "/"). */
    private String baseUrl() {
        // Read on every request. When nothing is saved under base_url, the server_base_url string
        // resource is used.
        return context().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_BASE_URL, context().getString(R.string.server_base_url));
    }

    public void setBaseUrl(String baseUrl) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next baseUrl() already sees the new address. The value must end in "/" because
        // post() appends "api/" directly.
        context().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_BASE_URL, baseUrl).apply();
    }

    /** The page of a support channel (SupportChannel.Status index). */
    public String supportChannelUrl(int index) {
        // For example, index 2 gives "{base URL}support_channel/2", built from the current
        // setting.
        return baseUrl() + "support_channel/" + index;
    }

    /** True while a request is waiting or its callback runs. */
    public boolean isBusy() {
        // Both counts matter, because calls beyond the dispatcher's concurrency limit wait in the
        // queue and are not yet counted as running.
        return client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() > 0;
    }

    private JsonObject body() {
        JsonObject body = new JsonObject();
        // The uid is read from Profile each time and sent as a string, so a request carries
        // whatever uid Profile holds when it is built.
        body.addProperty("uid", String.valueOf(Profile.getInstance(context()).getUid()));
        return body;
    }

    private void post(String name, JsonObject body, Callback callback) {
        // For example, name "meterList" is posted to "{base URL}api/meterList"; every request
        // built here is a POST.
        Request request = new Request.Builder().url(baseUrl() + "api/" + name)
                .post(RequestBody.create(body.toString(), JSON)).build();
        // enqueue returns at once, and the answer or failure reaches callback on a dispatcher
        // thread, not on the caller's thread.
        client.newCall(request).enqueue(callback);
    }

    public void syncList(boolean isLoginOrRegister, List<String> needDownloadMonthList, boolean isLoadMore, SyncListCallback.Listener listener) {
        post("syncList", body(), new SyncListCallback(context(), isLoginOrRegister, needDownloadMonthList, isLoadMore, listener));
    }

    public void sectionDownload(String uid, String month, String section, String traceCode) {
        // sectionBody uses the uid passed in, not the profile's, so the caller decides whose
        // section is asked for.
        post("sectionDownload", sectionBody(uid, month, section, traceCode), new SectionDownloadCallback(month, section));
    }

    public void wideCompare(String uid, String month, String section, String traceCode) {
        // Same body and same callback class as sectionDownload; only the endpoint differs, so
        // SectionDownloadCallback handles both answers for this month and section.
        post("wideCompare", sectionBody(uid, month, section, traceCode), new SectionDownloadCallback(month, section));
    }

    private JsonObject sectionBody(String uid, String month, String section, String traceCode) {
        JsonObject body = new JsonObject();
        body.addProperty("uid", uid);
        body.addProperty("month", month);
        body.addProperty("section", section);
        body.addProperty("traceCode", traceCode);
        return body;
    }

    public void uploadNoteText(NoteEntity note) {
        JsonObject body = body();
        body.addProperty("staticKey", note.getStaticKey());
        body.addProperty("text", note.getText());
        // The note itself goes to the callback with the context, so the answer can be tied back to
        // this note.
        post("uploadNote", body, new UploadNoteTextCallback(context(), note));
    }

    public void uploadAvatar(File image) throws IOException {
        JsonObject body = body();
        // The whole image is read into memory and Base64-encoded into the JSON. A read failure
        // throws IOException before any request is sent.
        body.addProperty("image", Base64.getEncoder().encodeToString(Files.readAllBytes(image.toPath())));
        post("uploadAvatar", body, new AvatarUpdCallback(context()));
    }

    /** How many comments arrived on the account's records in the days up to date (yyyyMMdd). */
    public void commentCountNotice(Long uid, String date, int days) {
        JsonObject body = new JsonObject();
        // Uses the uid given rather than the profile's; days is sent as a JSON number.
        body.addProperty("uid", String.valueOf(uid));
        body.addProperty("date", date);
        body.addProperty("days", days);
        post("commentCountNotice", body, new CommentCountCallback());
    }

    public void meterUpload(String serial, int type, int dialCode) {
        JsonObject body = body();
        body.addProperty("serial", serial);
        body.addProperty("type", type);
        body.addProperty("dialCode", dialCode);
        // MeterUploadCallback receives only the serial, the one detail it can relate the answer
        // to.
        post("meterUpload", body, new MeterUploadCallback(serial));
    }

    /** Whether this account may pair the meter; the answer comes as a meter_check_* broadcast. */
    public void meterBindCheck(BluetoothDevice device) {
        JsonObject body = body();
        // The device's advertised Bluetooth name is sent as the serial. Reading it may need the
        // Bluetooth connect permission on newer Android versions.
        body.addProperty("serial", device.getName());
        // serverType is sent as the toString() of CountryConfig's current server type.
        body.addProperty("serverType", CountryConfig.getInstance().getServerType().toString());
        post("meterBindCheck", body, new MeterBindCheckCallback(device));
    }

    public void meterList(MeterListCallback.Listener listener) {
        post("meterList", body(), new MeterListCallback(listener));
    }

    public void meterWarrantyInfo(String serial) {
        JsonObject body = body();
        body.addProperty("serial", serial);
        post("meterWarrantyInfo", body, new LogCallback("meter warranty"));
    }

    public void getUploadHostInfo(Long uid, String fileName, String areaCode, GetUploadHostInfoCallback.GetUploadHostInfoListener listener) {
        JsonObject body = new JsonObject();
        // Uses the uid given rather than the profile's, sent as a string as body() does.
        body.addProperty("uid", String.valueOf(uid));
        body.addProperty("fileName", fileName);
        body.addProperty("areaCode", areaCode);
        post("uploadHostInfo", body, new GetUploadHostInfoCallback(listener));
    }

    public void uploadZipToServer(HostInfo hostInfo, File file, UploadZipToServerCallback.UploadZipToServerListener listener) {
        // A PUT of the raw zip straight to the host's URL, outside the base URL, with no JSON and
        // with the host's token in the Upload-Token header. The body is read from disk when the
        // request is written, so the file must still exist when the call runs.
        Request request = new Request.Builder().url(hostInfo.getUrl()).header("Upload-Token", hostInfo.getToken())
                .put(RequestBody.create(file, MediaType.get("application/zip"))).build();
        client.newCall(request).enqueue(new UploadZipToServerCallback(listener));
    }

    public void healthDataUpload(HealthData healthData) {
        JsonObject body = body();
        // Gson turns the HealthData object's fields into a nested "healthData" object next to uid.
        body.add("healthData", new Gson().toJsonTree(healthData));
        post("healthDataUpload", body, new LogCallback("health data upload"));
    }

    /** The domain of the store's points-coupon redeem page. */
    public void pointRedeemStoreQuery(String storeCode, PointRedeemStoreQueryCallback.Listener listener) {
        JsonObject body = body();
        body.addProperty("storeCode", storeCode);
        post("pointRedeemStoreQuery", body, new PointRedeemStoreQueryCallback(listener));
    }

    /** Records changed since lastTime (yyyyMMddHHmmss, "" for all); type 0 asks for every kind. */
    public void healthDataSyncServer(String lastTime, int type, boolean isSyncAll) {
        JsonObject body = body();
        body.addProperty("lastTime", lastTime);
        body.addProperty("type", type);
        // isSyncAll is not sent; it only tells HealthDataSyncCallback how to treat the answer.
        post("healthDataSyncServer", body, new HealthDataSyncCallback(isSyncAll));
    }

    /** Deletes the account's HbA1c record with this key; only a success reaches the listener. */
    public void hbA1cDelete(String recordKey, HbA1cDeleteCallback.Listener listener) {
        JsonObject body = body();
        body.addProperty("recordKey", recordKey);
        post("hbA1cDelete", body, new HbA1cDeleteCallback(listener));
    }

    public void relationListSync() {
        // BroadcastCallback is given only an action name, so a screen waiting on this answer has
        // to watch for the clinic-relations refresh action.
        post("relationListSync", body(), new BroadcastCallback("com.belmerix.gp920.action_refresh_clinic_relations"));
    }

    public void listFollower(ListFollowerCallback.Listener listener) {
        post("listFollower", body(), new ListFollowerCallback(listener));
    }

    public void listFollowerLink(ListSharingFollowerLinkCallback.Listener listener) {
        post("listFollowerLink", body(), new ListSharingFollowerLinkCallback(listener));
    }

    public void getSharingStatus(SharingStatusCallback.Listener listener) {
        post("sharingStatus", body(), new SharingStatusCallback(listener));
    }

    public void setSharingStatus(boolean sharing, SharingStatusCallback.Listener listener) {
        JsonObject body = body();
        body.addProperty("sharing", sharing);
        // Reading and changing the sharing flag use the same callback class, so a listener gets
        // the same kind of answer either way.
        post("setSharingStatus", body, new SharingStatusCallback(listener));
    }

    public void getMatterMostUnreadCount(String teamId) {
        JsonObject body = body();
        body.addProperty("teamId", teamId);
        // This shares its action name with the message-list request, so a listener on that action
        // cannot tell the two answers apart by action alone.
        post("matterMostUnreadCount", body, new BroadcastCallback("com.belmerix.gp920.update_team_unread_count"));
    }

    public void getMatterMostOldMessageList(String serverInfo, String channelId, String token, String postId) {
        getMatterMostMessageList(serverInfo, channelId, token, postId);
    }

    /** Only the posts after postId. */
    public void getMatterMostNewMessageList(String serverInfo, String channelId, String token, String postId) {
        getMatterMostMessageList(serverInfo, channelId, token, postId);
    }

    /**
     * Shared by the old and new message-list methods; serverInfo, channelId, token and postId are
     * sent as given next to the profile uid.
     */
    private void getMatterMostMessageList(String serverInfo, String channelId, String token, String postId) {
        JsonObject body = body();
        body.addProperty("serverInfo", serverInfo);
        body.addProperty("channelId", channelId);
        body.addProperty("token", token);
        body.addProperty("postId", postId);
        post("matterMostMessageList", body, new BroadcastCallback("com.belmerix.gp920.update_team_unread_count"));
    }

    public void discardToken(String uuid) {
        JsonObject body = body();
        body.addProperty("uuid", uuid);
        post("discardToken", body, new DiscardTokenCallback());
    }

    /** A message (and a file, or null) for the team's Slack channel. */
    public void sendSlack(String text, File file, Callback callback) throws IOException {
        // Unlike post(), this body carries no uid and goes to "{base URL}slack" outside "api/",
        // and the caller's own OkHttp callback receives the answer.
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        // The file is read whole and Base64-encoded; when file is null the "file" key is left out
        // entirely.
        if (file != null) body.addProperty("file", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
        Request request = new Request.Builder().url(baseUrl() + "slack").post(RequestBody.create(body.toString(), JSON)).build();
        client.newCall(request).enqueue(callback);
    }

    /** Signs the account in; an account not registered yet is answered with a verify code to register it with. */
    public void signIn(String account, AccountCallback.Listener listener) {
        // No uid here: only the account string is sent.
        JsonObject body = new JsonObject();
        body.addProperty("account", account);
        post("signIn", body, new AccountCallback(listener));
    }

    public void register(IntentTellUsAboutYouData data, AccountCallback.Listener listener) {
        // The whole data object becomes the body through Gson, with no uid added. getAsJsonObject
        // throws if data serializes to anything but an object, such as null.
        post("register", new Gson().toJsonTree(data).getAsJsonObject(), new AccountCallback(listener));
    }

    /** The account's readings, which the server files into their sections (a reading with a known static key replaces it). */
    public void uploadGlucoseRecords(List<GlucoseRecordEntity> records, AnswerCallback.Listener listener) {
        // Each record becomes one object with six fields. The local id, uid and sync flag are left
        // out, since the body's uid names the account. An empty list still posts an empty records
        // array.
        JsonArray array = new JsonArray();
        for (GlucoseRecordEntity record : records) {
            JsonObject item = new JsonObject();
            item.addProperty("staticKey", record.getStaticKey());
            item.addProperty("recordTime", record.getRecordTime());
            item.addProperty("value", record.getValue());
            item.addProperty("meterSn", record.getMeterSn());
            item.addProperty("type", record.getType());
            item.addProperty("mark", record.getMark());
            array.add(item);
        }
        JsonObject body = body();
        body.add("records", array);
        post("glucoseUpload", body, new AnswerCallback(listener));
    }

    /** The device's push token, so the server can reach this account here. */
    public void uploadNotificationToken(String token, AnswerCallback.Listener listener) {
        JsonObject body = body();
        body.addProperty("token", token);
        post("notificationToken", body, new AnswerCallback(listener));
    }

    /** The reward points of a registration (type 2: the account, 3: a meter), given once: "points", 0 when none. */
    public void registerPoint(int type, AnswerCallback.Listener listener) {
        JsonObject body = body();
        body.addProperty("type", type);
        post("registerPoint", body, new AnswerCallback(listener));
    }

    /** A bound meter with its model and firmware, as meterUpload binds it. */
    public void uploadBindMeterInfo(MeterInfo meter, AnswerCallback.Listener listener) {
        JsonObject body = body();
        body.addProperty("serial", meter.getSerialNumber());
        // Type 1 and the CountryConfig dial code are fixed here, unlike meterUpload where the
        // caller passes both, and model and firmware are added on top.
        body.addProperty("type", 1);
        body.addProperty("dialCode", CountryConfig.getInstance().getDialCode());
        body.addProperty("model", meter.getMeterModel());
        body.addProperty("firmware", meter.getFirmwareVersion());
        post("meterUpload", body, new AnswerCallback(listener));
    }

    /** The newest app version of the China build: "version" and "apkLink". */
    public void appVersion(AnswerCallback.Listener listener) {
        post("appVersion", body(), new AnswerCallback(listener));
    }

    /** A plain GET of url into file; progress may be null. */
    public void download(String url, File file, DownloadCallback.Progress progress, DownloadCallback.Done done) {
        // No base URL and no body: url must be absolute, and the request is a GET.
        client.newCall(new Request.Builder().url(url).build()).enqueue(new DownloadCallback(file, progress, done));
    }

    public void cancelAllRequest() {
        // Cancels queued and running calls alike. OkHttp then sends each one to its callback's
        // onFailure with isCanceled() true, so a callback that hands it to
        // CallbackUtil.baseOnFailure reports nothing.
        client.dispatcher().cancelAll();
    }
}
