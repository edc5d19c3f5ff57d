/*
 * Receives Firebase Cloud Messaging data messages, parses the JSON "payload" entry and uses its
 * numeric "type" to pick a handler from notificationMap. Handlers share three instance fields with
 * onMessageReceived: they may replace message, add extras to bundle or clear needNotification, and
 * onMessageReceived reads these only after the handler returns. Many handlers start network syncs
 * or database writes, often only when isHaveNetworkAndLogin holds, and several keep "show notify"
 * and unread-count configuration rows up to date. The message then becomes either an in-app
 * broadcast, when the app is in the foreground, or a system notification built by
 * sendNotification. onNewToken separately stores a refreshed messaging token and marks it as not
 * yet synced.
 */
package com.belmerix.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.belmerix.GP920Application;
import com.belmerix.R;
import com.belmerix.database.IDatabaseManager;
import com.belmerix.database.dataSource.IFollowerDataSource;
import com.belmerix.database.dataSource.IFollowerLinkDataSource;
import com.belmerix.database.entity.Configuration;
import com.belmerix.database.entity.follower.Follower;
import com.belmerix.database.entity.follower.FollowerInviteLink;
import com.belmerix.database.entity.glucoseArticleRule.GlucoseArticleRuleMessage;
import com.belmerix.database.entity.marketing.Marketing;
import com.belmerix.executor.AppExecutors;
import com.belmerix.gp920beta.authorization.AccountStatus;
import com.belmerix.gp920beta.authorization.Md5Base64;
import com.belmerix.gp920beta.database.ConfigurationService;
import com.belmerix.gp920beta.database.dao.KeyDAO;
import com.belmerix.gp920beta.networks.NetworkController;
import com.belmerix.gp920beta.networks.callbacks.UploadZipToServerCallback;
import com.belmerix.gp920beta.networks.callbacks.follower.ListFollowerCallback;
import com.belmerix.gp920beta.networks.callbacks.follower.ListSharingFollowerLinkCallback;
import com.belmerix.gp920beta.utilities.DateFormatTools;
import com.belmerix.gp920beta.utilities.MyLifecycleHandler;
import com.belmerix.gp920beta.utilities.NetworkUtil;
import com.belmerix.gp920beta.utilities.Profile;
import com.belmerix.ui.module.ju_bao.model.BeforeZipUserInfoData;
import com.belmerix.ui.module.launcherScreen.LauncherScreenActivity;
import com.belmerix.utils.BroadcastMessageManager;
import com.belmerix.utils.CountryConfig;
import com.belmerix.utils.InputHelper;
import com.belmerix.utils.JsonUtils;
import com.belmerix.utils.Logger;
import com.belmerix.utils.LoggerType;
import com.belmerix.utils.MarkAndPeriod;
import com.belmerix.utils.NotificationType;
import com.belmerix.utils.Unit;
import com.belmerix.utils.ZipUtil;
import com.belmerix.utils.emun.FunctionModuleType;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lingala.zip4j.ZipFile;

import org.json.JSONObject;

public class MyFCMService extends FirebaseMessagingService {

    private static final String TAG = MyFCMService.class.getSimpleName();
    /**
     * Text shown to the user. It is set from the data map's "message" entry on each delivery, and
     * handlers such as marketingEvent or matterMostClinic may overwrite it before it is displayed
     * or saved.
     */
    private String message;
    /**
     * Extras for the launch intent. A new Bundle holding "broadcastType" is made for every payload
     * that carries a data array, handlers add their own keys to it, and sendNotification attaches
     * it under "broadcast".
     */
    private Bundle bundle;
    /**
     * Reset to true at the start of every message; a handler sets it to false to stop both the
     * in-app broadcast and the system notification for that message.
     */
    private boolean needNotification;
    /**
     * The two follower data sources are assigned only in deleteFollower, just before
     * updateFollowerList starts the network calls whose callbacks write through them.
     */
    private IFollowerDataSource followerDataSource;
    private IFollowerLinkDataSource followerLinkDataSource;

    /**
     * Built by the field initializer, which runs during construction, so every method reference in
     * the map is bound to this service instance.
     */
    private final Map<NotificationType, Executor> notificationMap = createMap();

    /**
     * Maps sixteen notification types to their handlers. A type with no entry runs no handler but
     * still goes through the display logic in onMessageReceived with the unchanged message.
     */
    private Map<NotificationType, Executor> createMap() {
        Map<NotificationType, Executor> result = new HashMap<>();
        result.put(NotificationType.NEW_POCT_DATA, this::newPoctData);
        result.put(NotificationType.NEW_COMMENT, this::newComment);
        result.put(NotificationType.A1C_DATA, this::a1cData);
        result.put(NotificationType.CLINIC_RELATIONSHIP, this::clinicRelationship);
        result.put(NotificationType.MATTER_MOST_CLINIC, this::matterMostClinic);
        result.put(NotificationType.MARKETING_EVENT, this::marketingEvent);
        result.put(NotificationType.THIRD_PARTY_AUTH, this::thirdPartyAuth);
        result.put(NotificationType.GLUCOSE_ARTICLE_RULE, this::glucoseArticleRuleMessage);
        result.put(NotificationType.HEALTH_DATA, this::healthData);
        result.put(NotificationType.CONTROL_CHANNEL, this::controlChannel);
        result.put(NotificationType.NEW_FOLLOWER, this::newFollower);
        result.put(NotificationType.SYSTEM_POST, this::systemPost);
        result.put(NotificationType.DELETE_ACCOUNT_POST, this::deleteAccountPost);
        result.put(NotificationType.DELETE_FOLLOWER, this::deleteFollower);
        result.put(NotificationType.SILENT_LOG, this::uploadSilentLog);
        result.put(NotificationType.DMS_ADD_RELATION, this::addRelation);
        return result;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Cleared here so that a suppression set while handling an earlier message does not hide
        // this one.
        needNotification = true;

        JsonParser mParser = new JsonParser();

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // The message text is read before the payload check; when "payload" is absent the
            // method returns without any broadcast or notification.
            message = remoteMessage.getData().get("message");
            // 沒有 payload 時不處理
            if (remoteMessage.getData().get("payload") == null) {
                return;
            }

            // The payload string must parse to a JSON object, and only a "data" value that is a
            // non-null array leads to dispatch; any other "data" value ends processing silently.
            JsonObject json = mParser.parse(remoteMessage.getData().get("payload")).getAsJsonObject();
            if (!json.get("data").isJsonNull() && json.get("data").isJsonArray()) {
                JsonArray data = json.get("data").getAsJsonArray();

                Log.d(TAG, "Message: " + message);
                Log.d(TAG, "Payload: " + json.toString());

                Logger.INSTANCE.appendLog(LoggerType.API, TAG, "Message: " + message);
                Logger.INSTANCE.appendLog(LoggerType.API, TAG, "Payload: " + json.toString());

                // The integer in "type" is turned into a NotificationType; its getValue is reused
                // below as the broadcast type and as the notification ID.
                NotificationType type = NotificationType.getNotificationType(json.get("type").getAsInt());

                // A fresh bundle is made before dispatch so handlers can add extras and so extras
                // from the previous message cannot leak into this one.
                bundle = new Bundle();
                bundle.putInt("broadcastType", type.getValue());

                // The handler runs synchronously here. Only the changes it makes to message,
                // bundle and needNotification before returning affect this delivery; results of
                // the asynchronous work it starts arrive later.
                if (notificationMap.containsKey(type)) {
                    notificationMap.get(type).execute(data);
                }

                // 靜默上傳 Log 不需要顯示通知
                if (type == NotificationType.SILENT_LOG) {
                    needNotification = false;
                }

                if (!needNotification) return;

                // Check if app is in the foreground.
                if (MyLifecycleHandler.isApplicationInForeground()) {

                    if (type != NotificationType.MARKETING_EVENT && type != NotificationType.SYSTEM_POST && type != NotificationType.DELETE_ACCOUNT_POST) {
                        BroadcastMessageManager.getInstance().saveBroadcastMessage(message, json);

                        Intent intent = new Intent("com.belmerix.gp920.receive_notification_inapp");
                        sendBroadcast(intent);
                    }

                } else {
                    // In the background the type value doubles as the notification ID, so a later
                    // message of the same type replaces one still on screen.
                    sendNotification(type.getValue(), message);
                }
            }
        }
    }

    /**
     * Handler signature: each handler receives the payload's "data" array and reads what it needs
     * from its first element.
     */
    interface Executor {
        void execute(JsonArray data);
    }

    /**
     * Reads the month ("ym") and section of the first data element and asks the server for that
     * section, subject to network and login checks in downloadSectionData.
     */
    private void newPoctData(JsonArray data) {
        JsonObject dataObject = data.get(0).getAsJsonObject();
        String month = dataObject.get("ym").getAsString();
        String section = dataObject.get("section").getAsString();

        downloadSectionData(month, section);
    }

    /**
     * Downloads the section only when the comment's resultKey is not yet stored locally as a
     * static key. The key is put into the bundle in either case, so tapping the notification can
     * open that result.
     */
    private void newComment(JsonArray data) {

        JsonObject dataObject = data.get(0).getAsJsonObject();
        String month = dataObject.get("ym").getAsString();
        String section = dataObject.get("section").getAsString();
        String resultKey = dataObject.get("resultKey").getAsString();

        KeyDAO localKeyDB = new KeyDAO(this);
        if (!localKeyDB.checkStaticKeyExistByStaticKey(resultKey)) {
            downloadSectionData(month, section);
        }

        bundle.putString("comment_statickey", resultKey);
    }

    /**
     * Does nothing when offline or logged out; otherwise requests the section using the profile's
     * uid as a string, with "none" as the fourth argument.
     */
    private void downloadSectionData(String month, String section) {
        if (isHaveNetworkAndLogin()) {
            Profile profile = Profile.getInstance(MyFCMService.this);
            NetworkController.getInstance().sectionDownload(profile.getUid().toString(), month, section, "none");
        }
    }

    private void a1cData(JsonArray data) {
        if (isHaveNetworkAndLogin()) {
            SyncA1cData();
        }
    }

    /**
     * Reads the stored last health-data sync time, using an empty string when it was never saved,
     * and passes it to healthDataSyncServer with 0 and false so the server sends what changed
     * since then.
     */
    private void SyncA1cData() {
        ConfigurationService configurationService = GP920Application.getSqLiteDatabaseManager().provideConfigurationService();
        String time = configurationService.getConfig(getString(R.string.config_section_profile),
                getString(R.string.config_name_profile_health_data_last_sync_time), "");

        NetworkController.getInstance().healthDataSyncServer(time, 0, false);
    }

    private void healthData(JsonArray data) {
    }

    /**
     * Refreshes the relationship list from the server; the notification text stays as delivered.
     */
    private void clinicRelationship(JsonArray data) {
        if (isHaveNetworkAndLogin()) {
            NetworkController.getInstance().relationListSync();
        }
    }

    /**
     * Has three effects: refreshing the unread count of the team, fetching messages for the
     * channel, and choosing whether and how to show this message.
     */
    private void matterMostClinic(JsonArray data) {
        if (isHaveNetworkAndLogin()) {
            JsonObject dataObject = data.get(0).getAsJsonObject();

            String teamId = dataObject.get("team_id").getAsString();
            NetworkController.getInstance().getMatterMostUnreadCount(teamId);

            String channelId = dataObject.get("channel_id").getAsString();
            // The stored post ID decides the fetch: with none stored, the old message list is
            // requested with a null last argument; otherwise only messages newer than that post
            // are requested. When the query finds no record, nothing is fetched.
            GP920Application.getDatabaseManager().queryMatterMostServerInfoAndTokenAndNewestPostIdByTeamIdAndChannelId(teamId, channelId, info -> {
                if (info != null) {
                    String serverInfo = info.getServerInfo();
                    String token = info.getToken();
                    String postId = info.getPostId();

                    if (TextUtils.isEmpty(postId)) {
                        NetworkController.getInstance().getMatterMostOldMessageList(serverInfo, channelId, token, null);
                    } else {
                        NetworkController.getInstance().getMatterMostNewMessageList(serverInfo, channelId, token, postId);
                    }
                }
            });

            // Only senders whose name contains "ac_" and is not "admin" are shown; every other
            // sender clears needNotification.
            String sender = dataObject.get("user_name").getAsString();
            if (!sender.equals("admin") && sender.contains("ac_")) {

                //判斷這則訊息是不是自己傳的，不是才顯示通知
                String uid = dataObject.get("user_name").getAsString().split("_")[1];
                Profile profile = Profile.getInstance(this);

                if (uid.equals(String.valueOf(profile.getUid()))) {
                    Log.d(TAG, "onMessageReceived: This message was sent by myself.");
                    needNotification = false;
                    return;
                }

                //顯示圖片圖示
                if (!dataObject.get("file_ids").getAsString().isEmpty()) {
                    message = dataObject.get("team_display_name").getAsString() + " ";
                    message += getString(R.string.receive_a_picture);
                }
                //顯示貼圖圖示
                String contentMessage = JsonUtils.INSTANCE.getString(dataObject, "text");
                if (InputHelper.isNotEmpty(contentMessage) && contentMessage.contains("_sticker")) {
                    message = JsonUtils.INSTANCE.getString(dataObject, "team_display_name") + " ";
                    message += getString(R.string.you_set_a_sticker);
                }

                //顯示血糖結果
                if (!dataObject.has("resultKey") || TextUtils.isEmpty(dataObject.get("resultKey").getAsString())) {
                    bundle.putString("TEAM_ID", teamId);
                    bundle.putString("CHANNEL_ID", channelId);
                } else {
                    Unit unit = CountryConfig.getInstance().getUnit();
                    // "periodAndMark" arrives as a string and is parsed to an int before lookup;
                    // the value shown is read from the "mgdl" or "mmol" entry that matches the
                    // configured unit.
                    MarkAndPeriod markAndPeriod = MarkAndPeriod.getMarkAndPeriod(Integer.parseInt(dataObject.get("periodAndMark").getAsString()));
                    String unitStr = unit == Unit.MG ? "mgdl" : "mmol";
                    // The result is the bracketed period/mark label, the formatted glucose value
                    // with its unit, then a line break and the earlier message text, so that text
                    // is kept underneath.
                    message = "【" + getString(markAndPeriod.getStringRes()) + "】" + String.format(Locale.getDefault(), getString(R.string.glucose_comment_notification), dataObject.get(unitStr).getAsString(), unit.toString())
                            + "\n" + message;
                    String staticKey = Md5Base64.getBase64URLSafe(dataObject.get("resultKey").getAsString());
                    bundle.putString("STATIC_KEY", staticKey);
                }
            } else {
                needNotification = false;
            }
        }
    }

    /**
     * Sets the text synchronously to title and content on two lines, then stores the event as a
     * Marketing row with 0 and 0 as the last two arguments. After the insert it updates the
     * marketing configuration section and broadcasts in-app only when that write completes.
     */
    private void marketingEvent(JsonArray data) {
        if (isHaveNetworkAndLogin()) {
            JsonObject dataObject = data.get(0).getAsJsonObject();
            String title = dataObject.get("title").getAsString();
            String content = dataObject.get("content").getAsString();
            String date = dataObject.get("time").getAsString();

            message = title + "\n" + content;

            IDatabaseManager databaseManager = GP920Application.getDatabaseManager();

            Marketing marketing = new Marketing(title, content, date, 0, 0);
            databaseManager.insertMarketing(marketing, () ->
                    databaseManager.queryConfigBySection(getString(R.string.config_section_marketing), configs -> {
                        // An empty section means first use: the show-notify flag is created as
                        // true and the unread count starts at 1.
                        if (configs.size() == 0) {
                            Configuration[] configurations = new Configuration[]{
                                    new Configuration(getString(R.string.config_section_marketing), getString(R.string.config_name_marketing_show_notify), String.valueOf(true)),
                                    new Configuration(getString(R.string.config_section_marketing), getString(R.string.config_name_marketing_unread_count), String.valueOf(1))
                            };
                            databaseManager.insertConfigurations(() -> {
                                Intent intent = new Intent("com.belmerix.gp920.receive_notification_inapp");
                                sendBroadcast(intent);
                            }, configurations);
                        } else {
                            Configuration needToShowNotify = null;
                            Configuration unreadCount = null;
                            for (Configuration configuration : configs) {
                                if (configuration.getName().equals(getString(R.string.config_name_marketing_show_notify))) {
                                    configuration.setValue(String.valueOf(true));
                                    needToShowNotify = configuration;
                                } else if (configuration.getName().equals(getString(R.string.config_name_marketing_unread_count))) {
                                    // The unread count is stored as text, so it is parsed,
                                    // incremented and written back; "2" becomes "3".
                                    configuration.setValue(String.valueOf(Integer.parseInt(configuration.getValue()) + 1));
                                    unreadCount = configuration;
                                }
                            }
                            // The rows are written, and the broadcast sent, only when both the
                            // show-notify and the unread-count rows were found in the section.
                            if (needToShowNotify != null && unreadCount != null) {
                                databaseManager.updateConfigurations(() -> {
                                    Intent intent = new Intent("com.belmerix.gp920.receive_notification_inapp");
                                    sendBroadcast(intent);
                                }, needToShowNotify, unreadCount);
                            }
                        }
                    }));
        }
    }

    /**
     * Runs without the network and login check and changes no state besides the bundle: the five
     * authorization fields are copied into it so the launched screen can show the request.
     */
    private void thirdPartyAuth(JsonArray data) {
        JsonObject dataObject = data.get(0).getAsJsonObject();

        String thirdPartyAuth = JsonUtils.INSTANCE.getString(dataObject, "thirdPartyAuthorization");
        String clientId = JsonUtils.INSTANCE.getString(dataObject, "clientId");
        String description = JsonUtils.INSTANCE.getString(dataObject, "description");
        String account = JsonUtils.INSTANCE.getString(dataObject, "account");
        String isUploadData = JsonUtils.INSTANCE.getString(dataObject, "isUploadData");

        bundle.putString("THIRD_PARTY_AUTH", thirdPartyAuth);
        bundle.putString("CLIENT_ID", clientId);
        bundle.putString("DESCRIPTION", description);
        bundle.putString("ACCOUNT", account);
        bundle.putString("IS_UPLOAD_DATA", isUploadData);
    }

    /**
     * Stores the pushed article-rule message with its unread count and push time and shows its
     * content. When offline or logged out nothing is stored and the delivered text is shown
     * unchanged.
     */
    private void glucoseArticleRuleMessage(JsonArray data) {
        if (isHaveNetworkAndLogin()) {
            JsonObject dataObject = data.get(0).getAsJsonObject();
            String content = JsonUtils.INSTANCE.getString(dataObject, "content");
            int unreadCount = JsonUtils.INSTANCE.getInt(dataObject, "unreadCount");
            String time = JsonUtils.INSTANCE.getString(dataObject, "pushTime");
            GP920Application.getDatabaseManager().insertGlucoseArticleRuleMessage(new GlucoseArticleRuleMessage(content, unreadCount, time));

            message = content;
        }
    }

    /**
     * Stores the item as a Marketing row with 0 and 1 as the last two arguments and an empty
     * completion callback; unlike marketingEvent it touches no configuration rows and sends no
     * broadcast.
     */
    private void controlChannel(JsonArray data) {
        if (isHaveNetworkAndLogin()) {
            JsonObject dataObject = data.get(0).getAsJsonObject();
            String title = JsonUtils.INSTANCE.getString(dataObject, "title");
            String content = JsonUtils.INSTANCE.getString(dataObject, "content");
            String date = JsonUtils.INSTANCE.getString(dataObject, "time");

            IDatabaseManager databaseManager = GP920Application.getDatabaseManager();
            Marketing marketing = new Marketing(title, content, date, 0, 1);
            databaseManager.insertMarketing(marketing, () -> {

            });

            message = title + "\n" + content;
        }
    }

    /**
     * Builds the text from the follower's "display_name"; generateTitle gives this type its own
     * notification title.
     */
    private void newFollower(JsonArray data) {
        if (isHaveNetworkAndLogin()) {
            JsonObject dataObject = data.get(0).getAsJsonObject();
            String followerName = JsonUtils.INSTANCE.getString(dataObject, "display_name");
            message = getString(R.string.new_follower_notification_message, followerName);
        }
    }

    /**
     * The data sources must be assigned before updateFollowerList, because its callbacks write
     * through these fields.
     */
    private void deleteFollower(JsonArray data) {
        if (isHaveNetworkAndLogin()) {
            JsonObject dataObject = data.get(0).getAsJsonObject();
            String followerName = JsonUtils.INSTANCE.getString(dataObject, "display_name");
            followerDataSource = GP920Application.getDatabaseManager().provideFollowerDataSource();
            followerLinkDataSource = GP920Application.getDatabaseManager().provideFollowerLinkDataSource();
            updateFollowerList();
            message = getString(R.string.delete_follower_notification_message, followerName);
        }
    }

    /**
     * On success the local follower table is replaced with the server list. The link list is
     * requested after both success and failure, so invite links are still refreshed when the
     * follower call fails.
     */
    private void updateFollowerList() {
        NetworkController.getInstance().listFollower(new ListFollowerCallback.Listener() {
            @Override
            public void onSuccess(List<Follower> followerList) {
                followerDataSource.deleteAllAndInsert(followerList);
                callFollowersLinkApi();
            }

            @Override
            public void onFail(String s) {
                Logger.INSTANCE.appendLog(LoggerType.API, TAG, "FollowerList fail = " + s);
                callFollowersLinkApi();
            }
        });
    }

    /**
     * Replaces all stored invite links with the server list on success; a failure is only logged,
     * and the stored links stay as they were.
     */
    private void callFollowersLinkApi() {
        NetworkController.getInstance().listFollowerLink(new ListSharingFollowerLinkCallback.Listener() {
            @Override
            public void onSuccess(List<FollowerInviteLink> followerInviteLinkList) {
                followerLinkDataSource.deleteAllAndInsert(followerInviteLinkList);
            }

            @Override
            public void onFail(String errorMessage) {
                Logger.INSTANCE.appendLog(LoggerType.API, TAG, "FollowerLink fail = " + errorMessage);
            }
        });
    }

    /**
     * Follows the same steps as marketingEvent, but with the system-post configuration section and
     * 1 and 2 as the Marketing row's last two arguments.
     */
    private void systemPost(JsonArray data) {
        if (isHaveNetworkAndLogin()) {
            JsonObject dataObject = data.get(0).getAsJsonObject();

            String title = dataObject.get("title").getAsString();
            String content = dataObject.get("content").getAsString();
            String date = dataObject.get("time").getAsString();

            message = title + "\n" + content;

            IDatabaseManager databaseManager = GP920Application.getDatabaseManager();

            Marketing marketing = new Marketing(title, content, date, 1, 2);
            databaseManager.insertMarketing(marketing, () ->
                    databaseManager.queryConfigBySection(getString(R.string.config_section_system_post), configs -> {
                        if (configs.size() == 0) {
                            Configuration[] configurations = new Configuration[]{
                                    new Configuration(getString(R.string.config_section_system_post), getString(R.string.config_name_system_post_show_notify), String.valueOf(true)),
                                    new Configuration(getString(R.string.config_section_system_post), getString(R.string.config_name_system_post_unread_count), String.valueOf(1))
                            };
                            databaseManager.insertConfigurations(() -> {
                                Intent intent = new Intent("com.belmerix.gp920.receive_notification_inapp");
                                sendBroadcast(intent);
                            }, configurations);
                        } else {
                            Configuration needToShowNotify = null;
                            Configuration unreadCount = null;
                            for (Configuration configuration : configs) {
                                if (configuration.getName().equals(getString(R.string.config_name_system_post_show_notify))) {
                                    configuration.setValue(String.valueOf(true));
                                    needToShowNotify = configuration;
                                } else if (configuration.getName().equals(getString(R.string.config_name_system_post_unread_count))) {
                                    configuration.setValue(String.valueOf(Integer.parseInt(configuration.getValue()) + 1));
                                    unreadCount = configuration;
                                }
                            }
                            if (needToShowNotify != null && unreadCount != null) {
                                databaseManager.updateConfigurations(() -> {
                                    Intent intent = new Intent("com.belmerix.gp920.receive_notification_inapp");
                                    sendBroadcast(intent);
                                }, needToShowNotify, unreadCount);
                            }
                        }
                    }));
        }
    }

    /**
     * Title, content and time come from local resources and the current clock rather than the
     * payload, and only the title becomes the notification text. The configuration handling
     * matches marketingEvent, using the delete-account-post section and 0 and 3 as the row's last
     * two arguments.
     */
    private void deleteAccountPost(JsonArray data) {
        if (isHaveNetworkAndLogin()) {
            String title = getString(R.string.account_already_delete);
            String content = getString(R.string.account_delete_by_other_device);
            String date = DateFormatTools.getCurrentDateTime();

            message = title;

            IDatabaseManager databaseManager = GP920Application.getDatabaseManager();

            Marketing marketing = new Marketing(title, content, date, 0, 3);
            databaseManager.insertMarketing(marketing, () ->
                    databaseManager.queryConfigBySection(getString(R.string.config_section_delete_account_post), configs -> {
                        if (configs.size() == 0) {
                            Configuration[] configurations = new Configuration[]{
                                    new Configuration(getString(R.string.config_section_delete_account_post), getString(R.string.config_name_delete_account_post_show_notify), String.valueOf(true)),
                                    new Configuration(getString(R.string.config_section_delete_account_post), getString(R.string.config_name_delete_account_post_unread_count), String.valueOf(1))
                            };
                            databaseManager.insertConfigurations(() -> {
                                Intent intent = new Intent("com.belmerix.gp920.receive_notification_inapp");
                                sendBroadcast(intent);
                            }, configurations);
                        } else {
                            Configuration needToShowNotify = null;
                            Configuration unreadCount = null;
                            for (Configuration configuration : configs) {
                                if (configuration.getName().equals(getString(R.string.config_name_delete_account_post_show_notify))) {
                                    configuration.setValue(String.valueOf(true));
                                    needToShowNotify = configuration;
                                } else if (configuration.getName().equals(getString(R.string.config_name_delete_account_post_unread_count))) {
                                    configuration.setValue(String.valueOf(Integer.parseInt(configuration.getValue()) + 1));
                                    unreadCount = configuration;
                                }
                            }
                            if (needToShowNotify != null && unreadCount != null) {
                                databaseManager.updateConfigurations(() -> {
                                    Intent intent = new Intent("com.belmerix.gp920.receive_notification_inapp");
                                    sendBroadcast(intent);
                                }, needToShowNotify, unreadCount);
                            }
                        }
                    }));
        }
    }

    /**
     * Runs without the network and login check. The received token, minus its last four
     * characters, is decoded as URL-safe Base64 into UTF-8 text and compared with the account name
     * followed by today's date in yyyyMMdd form; only a match starts the upload.
     */
    private void uploadSilentLog(JsonArray data) {
        JsonObject dataObject = data.get(0).getAsJsonObject();
        String token = dataObject.get("token").getAsString();
        byte[] data2 = Base64.decode(token.substring(0, token.length() - 4), Base64.URL_SAFE);
        String remoteToken = new String(data2, StandardCharsets.UTF_8);
        Log.d(TAG, "遠端金鑰長度:" + remoteToken.length());

        Profile profile = Profile.getInstance(this);
        String localToken = profile.getAccount() + DateFormatTools.getCustomDateFormat(DateFormatTools.getCurrentDateTime(), "yyyyMMddHHmmss", "yyyyMMdd");
        Log.d(TAG, "本地金鑰長度:" + localToken.length());

        if (remoteToken.equals(localToken)) {
            Log.d(TAG, "金鑰正確，上傳 Log");
            Logger.INSTANCE.appendLog(LoggerType.API, TAG, "金鑰正確，上傳 Log");
            // The user info passed to the zip builder is empty apart from the SILENT_LOG module
            // type and false. Building the zip runs on the disk executor, and uploadLog then moves
            // the upload to the network executor.
            BeforeZipUserInfoData userInfo = new BeforeZipUserInfoData("", "", "", "",
                    FunctionModuleType.SILENT_LOG, false, "", "", "", "");
            AppExecutors.getInstance().diskIO().execute(() ->
                    uploadLog(ZipUtil.INSTANCE.getZipFile(getApplicationContext(), userInfo)));
        } else {
            Log.d(TAG, "金鑰不正確");
            Logger.INSTANCE.appendLog(LoggerType.API, TAG, "金鑰不正確");
        }
    }

    /**
     * Sets the add-relation show-notify flag to true, creating the row when the section is empty,
     * and saves the provider's uid, type and name as a JSON string in the relation-auth
     * configuration.
     */
    private void addRelation(JsonArray data) {
        if (isHaveNetworkAndLogin()) {
            JsonObject dataObject = data.get(0).getAsJsonObject();

            String hcpUid = dataObject.get("uid").getAsString();
            String hcpType = dataObject.get("type").getAsString();
            String hcpName = dataObject.get("name").getAsString();

            IDatabaseManager databaseManager = GP920Application.getDatabaseManager();
            databaseManager.queryConfigBySection(getString(R.string.config_section_dms_add_relation), configs -> {
                if (configs.isEmpty()) {
                    Configuration[] configurations = new Configuration[]{
                            new Configuration(getString(R.string.config_section_dms_add_relation),
                                    getString(R.string.config_name_dms_add_relation_show_notify), String.valueOf(true))
                    };
                    databaseManager.insertConfigurations(() -> {

                    }, configurations);
                } else {
                    Configuration needToShowNotify = null;
                    for (Configuration configuration : configs) {
                        if (configuration.getName().equals(getString(R.string.config_name_dms_add_relation_show_notify))) {
                            configuration.setValue(String.valueOf(true));
                            needToShowNotify = configuration;
                        }
                    }
                    if (needToShowNotify != null) {
                        databaseManager.updateConfigurations(() -> {}, needToShowNotify);
                    }
                }
            });
            // 儲存上一次授權紀錄
            ConfigurationService configurationService = GP920Application.getSqLiteDatabaseManager().provideConfigurationService();
            Map<String, Object> map = new HashMap<>();
            map.put("uid", hcpUid);
            map.put("type", hcpType);
            map.put("name", hcpName);
            JSONObject json = new JSONObject(map);
            configurationService.setConfig(getString(R.string.config_section_relation_auth),
                    getString(R.string.config_name_relation_auth_key), json.toString());
        }
    }

    /**
     * Names the archive "<uid>_<epoch seconds>.zip", for example uid 42 at second 1000 gives
     * "42_1000.zip", and derives an area code from the country's ISO2 code and server type. It
     * then asks for upload host info and sends the zip file there; the success and failure
     * callbacks take no action.
     */
    private void uploadLog(ZipFile zipFile) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            Profile profile = Profile.getInstance(this);
            Long uid = profile.getUid();
            String fileName = String.format("%d_%d.zip", uid, ZonedDateTime.now().toEpochSecond());
            String iso2 = CountryConfig.getInstance().getIso2();
            String serverType = CountryConfig.getInstance().getServerType().toString();
            String areaCode = ZipUtil.INSTANCE.getAreaCode(iso2, serverType);
            NetworkController.getInstance().getUploadHostInfo(uid, fileName, areaCode, uploadInfo -> {
                UploadZipToServerCallback.UploadZipToServerListener uploadLogListener = new UploadZipToServerCallback.UploadZipToServerListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailed(String errorMsg) {

                    }
                };
                NetworkController.getInstance().uploadZipToServer(uploadInfo, zipFile.getFile(), uploadLogListener);
            });
        });
    }

    /**
     * True only when the device reports connectivity and the account is logged in; most handlers
     * skip their sync and database work otherwise.
     */
    private boolean isHaveNetworkAndLogin() {
        return NetworkUtil.getConnectivityEnable(MyFCMService.this) &&
                AccountStatus.getInstance(MyFCMService.this).isLogin();
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void scheduleJob() {
    }

    /**
     * Stores the new token in the package-named private preferences and sets the synced flag to
     * false so it can be sent to the server later; apply writes to disk asynchronously.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // 更新本地存放的token
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
                .putString(getString(R.string.notification_token), token)
                .putBoolean(getString(R.string.notification_token_is_synced), false)
                .apply();
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(int type, String messageBody) {
        // The launcher activity is opened with CLEAR_TOP, and the handler extras go along under
        // "broadcast".
        Intent intent = new Intent(this, LauncherScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (bundle != null) {
            intent.putExtra("broadcast", bundle);
        }
        // A random request code gives each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not replace the extras of an earlier notification that is still
        // shown; FLAG_IMMUTABLE keeps those extras fixed once created.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, UUID.randomUUID().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.ic_new_launcher);
        // The large icon is the bitmap of the launcher mipmap, taken through a BitmapDrawable
        // cast.
        Bitmap icon = ((BitmapDrawable) drawable).getBitmap();
        // Follower added and follower deleted get their own titles; all other types use the app
        // name.
        String title = generateTitle(type);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_r_for_nofity)
                        .setLargeIcon(icon)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setLights(-12865574, 1000, 1000)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setSubText(getString(R.string.press_for_more));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(getString(R.string.app_name));
            channel.enableLights(true);
            notificationManager.createNotificationChannel(channel);
        }

        // Because the type is the ID, only one notification per type is visible at a time.
        notificationManager.notify(type /* ID of notification */, notificationBuilder.build());

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) return;
        // When the screen is off, acquiring a screen wake lock with ACQUIRE_CAUSES_WAKEUP turns it
        // on; the ten-minute timeout bounds how long the lock can be held.
        if (!pm.isInteractive()) {
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
            wl.acquire(10 * 60 * 1000L /*10 minutes*/);
            wl.release();
        }
    }

    /**
     * Starts from the app name and swaps in a dedicated title only for the new-follower and
     * delete-follower type values.
     */
    private String generateTitle(int type) {
        String title = getString(R.string.app_name);
        if (type == NotificationType.NEW_FOLLOWER.getValue()) {
            title = getString(R.string.new_follower_notification_title);
        } else if (type == NotificationType.DELETE_FOLLOWER.getValue()) {
            title = getString(R.string.delete_follower_notification_title);
        }
        return title;
    }
}
