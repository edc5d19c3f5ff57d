/*
 * Handles the server's list of glucose-record sections for the user, choosing which sections to
 * download or re-check. onResponse parses the reply and gathers the month keys (first six
 * characters of each "section" string). It narrows them using needDownloadMonthList. It then
 * visits the matching sections in the server's order, either downloading each one (login or
 * register) or comparing a locally computed trace code against the server's. Every exit that does
 * not throw, including onFailure, broadcasts the finish_call_api intent tagged "syncList" and
 * posts the sync-list EventBus event.
 */
package com.belmerix.gp920beta.networks.callbacks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.belmerix.GP920Application;
import com.belmerix.event.NetworkEvent;
import com.belmerix.gp920beta.database.dao.GlucoseRecordDAO;
import com.belmerix.gp920beta.database.dao.KeyDAO;
import com.belmerix.gp920beta.networks.CallbackUtil;
import com.belmerix.gp920beta.networks.NetworkController;
import com.belmerix.gp920beta.utilities.CheckJsonFormat;
import com.belmerix.gp920beta.utilities.Profile;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class SyncListCallback implements Callback {
    private String TAG = "SyncListCallback";

    private Context context;
    private GlucoseRecordDAO glucoseRecordDAO;
    private NetworkController networkController;
    private Profile profile;
    private JsonParser parser = new JsonParser();
    private boolean isLoginOrRegister;
    /**
     * Null means the local database has no records. More than one entry is a custom month list
     * used as-is. A single entry is the oldest month already stored locally.
     */
    private List<String> needDownloadMonthList;
    private boolean isLoadMore;
    private Listener listener;

    public SyncListCallback(Context context, boolean isLoginOrRegister, List<String> needDownloadMonthList, boolean isLoadMore, Listener listener) {
        this.context = context;
        glucoseRecordDAO = GP920Application.getSqLiteDatabaseManager().provideGlucoseRecordDAO();
        profile = Profile.getInstance(context);
        networkController = NetworkController.getInstance();
        this.isLoginOrRegister = isLoginOrRegister;
        this.needDownloadMonthList = needDownloadMonthList;
        this.isLoadMore = isLoadMore;
        this.listener = listener;
    }


    @Override
    public void onFailure(Call call, IOException e) {
        CallbackUtil.baseOnFailure(context, call, e, this);
        // A transport failure does not notify the listener, but still broadcasts the finish intent
        // and posts the event, like every other exit.
        Intent intent = new Intent("com.belmerix.gp920.finish_call_api").putExtra("API", "syncList");
        context.sendBroadcast(intent);
        setSyncAllDataEvent();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        CallbackUtil.removeFailCount(call);
        if (response.isSuccessful()) {
            // peekBody copies up to 1 MiB (1048576 bytes) without consuming the body, so
            // CheckJsonFormat can still read the response. A longer body would be cut to that
            // length.
            String resBody = response.peekBody(1048576L).string();
            boolean isValidJson = CheckJsonFormat.isJsonValid(call, response, TAG);
            Log.d(TAG, "isValidJson: " + isValidJson);
            if (!isValidJson) {
                Intent intent = new Intent("com.belmerix.gp920.finish_call_api").putExtra("API", "syncList");
                context.sendBroadcast(intent);
                setSyncAllDataEvent();
                return;
            }
            JsonObject jsonObject = parser.parse(resBody).getAsJsonObject();
            JsonArray data = jsonObject.getAsJsonArray("data");

            // Fires before any emptiness check, so a reply with empty "data" or "sectionData"
            // still counts as success.
            if (listener != null) listener.onSuccess();
            if (data.size() == 0) {
                Log.i(TAG, "4.1 data empty");
                Intent intent = new Intent("com.belmerix.gp920.finish_call_api").putExtra("API", "syncList");
                context.sendBroadcast(intent);
                setSyncAllDataEvent();
                return;
            }

            JsonArray sectionData = data.get(0).getAsJsonObject().getAsJsonArray("sectionData");
            if (sectionData.size() == 0) {
                Log.i(TAG, "4.1 sectionData empty");
                Intent intent = new Intent("com.belmerix.gp920.finish_call_api").putExtra("API", "syncList");
                context.sendBroadcast(intent);
                // The listener gets onSectionDataEmpty only here, after it has already received
                // onSuccess above.
                if (listener != null) listener.onSectionDataEmpty();
                setSyncAllDataEvent();
                return;
            }

            // A set, so several sections falling in the same month yield one month key. The
            // "section" string carries the month in characters 0–6 and the day in 6–8.
            Set<String> sectionDates = new HashSet<>();

            //server回傳的所有有的月份資料
            for (int i = 0; i < sectionData.size(); i++) {
                JsonObject obj = sectionData.get(i).getAsJsonObject();
                sectionDates.add(obj.get("section").getAsString().substring(0, 6));
            }

            List<String> sortedSectionDates = new ArrayList<>(sectionDates);
            // Lexical order; the compareTo filter and the "last three" slices below rely on this
            // ordering.
            Collections.sort(sortedSectionDates);
            for (String date : sortedSectionDates) {
                Log.i(TAG, "4.1 sortedSectionDates " + date);
            }

            List<String> targetSectionDates;
            if (needDownloadMonthList != null) {//localDB有資料
                Log.i(TAG, "4.1 needDownloadMonthList " + needDownloadMonthList);
                if (needDownloadMonthList.size() > 1) {//下載全部自訂的部分
                    targetSectionDates = needDownloadMonthList;
                    Log.i(TAG, "4.1 自訂血糖區間的部分,filteredDates : " + targetSectionDates);
                } else {
                    String oldestMonthDate = needDownloadMonthList.get(0);
                    Log.i(TAG, "4.1 oldestMonthDate In DB " + needDownloadMonthList);

                    // 只保留比DB中最舊月份更早的月份
                    targetSectionDates = sortedSectionDates
                            .stream()
                            .filter(date -> date.compareTo(oldestMonthDate) < 0)
                            .collect(Collectors.toList()
                            );
                    Log.i(TAG, "4.1 非自訂血糖區間的部分,filteredDates : " + targetSectionDates);
                    if (targetSectionDates.size() >= 3) {
                        // Keeps the three latest months that are still older than the oldest local
                        // month. For example, with server months A<B<C<D<E<F and oldest local
                        // month E, the filter gives A,B,C,D and this keeps B,C,D.
                        targetSectionDates = targetSectionDates.subList(targetSectionDates.size() - 3, targetSectionDates.size());//取最近的三個月
                    }
                    Log.i(TAG, "4.1 非自訂血糖區間的部分,targetSectionDates : " + targetSectionDates);
                }
            } else {
                //localDB沒有資料
                if (sortedSectionDates.size() >= 3) {
                    // With nothing stored locally, only the three latest months the server reports
                    // are fetched.
                    targetSectionDates = sortedSectionDates.subList(sortedSectionDates.size() - 3, sortedSectionDates.size());
                } else {
                    targetSectionDates = sortedSectionDates;
                }
                Log.i(TAG, "4.1 localDB 沒有資料,targetSectionDates : " + targetSectionDates);
            }


            Log.i(TAG, "4.1 targetSectionDates " + targetSectionDates);


            JsonArray filteredArray = new JsonArray();// 處理從較大索引到較小索引的循環
            // Builds filteredArray in reverse; the loop at 167 walks it backwards again, so
            // sections are handled in sectionData's original order. All sections of a chosen month
            // are kept, one per day.
            for (int i = sectionData.size() - 1; i >= 0; i--) {
                JsonObject obj = sectionData.get(i).getAsJsonObject();
                String sectionDate = obj.get("section").getAsString().substring(0, 6);
                if (targetSectionDates.contains(sectionDate)) {
                    filteredArray.add(obj);//過濾的月份
                }
            }
            // With no matching section the loop below never runs, so the overview refresh is sent
            // here instead.
            if (filteredArray.size() == 0) {
                context.sendBroadcast(new Intent("com.belmerix.gp920.action_refresh_overview"));
            }


            for (int i = filteredArray.size() - 1; i >= 0; i--) {
                JsonObject obj = filteredArray.get(i).getAsJsonObject();
                int sectionDataDelCount = obj.get("sectionDataDelCount").getAsInt();
                String month = obj.get("section").getAsString().substring(0, 6);
                String day = obj.get("section").getAsString().substring(6, 8);
                Log.d(TAG, "month: " + month);


                if (isLoginOrRegister) {
                    // On login or register each chosen section is downloaded outright, passing
                    // "none" as the trace code. This is the same value the local check returns for
                    // a section with no records.
                    NetworkController.getInstance().sectionDownload(profile.getUid().toString(), month, day, "none");

                } else {
                    String sectionTraceCodeFromServer = obj.get("sectionTraceCode").getAsString();
                    String sectionTraceCodeLocal = getEncodedKeyForSectionCheck(month, day);
                    //追蹤碼不同或伺服器有刪除資料時做寬比較
                    if (!sectionTraceCodeFromServer.equals(sectionTraceCodeLocal) || (sectionDataDelCount > 0)) {
                        // Runs when the local trace code differs from the server's, or the server
                        // reports deleted records for the section.
                        networkController.wideCompare(profile.getUid().toString(), month, day, sectionTraceCodeLocal);
                    }
                }
                // i == 0 is the final iteration, so the overview refresh is broadcast once, after
                // every chosen section has been handled.
                if (i == 0) {
                    Log.d("更新UI", "onResponse: i = " + i);
                    context.sendBroadcast(new Intent("com.belmerix.gp920.action_refresh_overview"));
                }
            }

        } else {
            // A non-2xx reply reports to the listener through onFail, then falls through to the
            // shared finish broadcast below.
            CallbackUtil.responseFail(response, this, context);
            if (listener != null) listener.onFail();
        }

        // Reached after normal processing and after a non-2xx reply; the early returns above
        // repeat these two steps themselves.
        Intent intent = new Intent("com.belmerix.gp920.finish_call_api").putExtra("API", "syncList");
        context.sendBroadcast(intent);
        setSyncAllDataEvent();
    }

    /**
     * Returns the index just before the first section whose month equals oldMonth. A match at
     * index 2 gives 1, a match at 0 gives -1, and no match gives 0.
     */
    private int getNextIndex(JsonArray results, String oldMonth) {
        for (int i = 0; i < results.size(); i++) {
            JsonObject obj = results.get(i).getAsJsonObject();
            String month = obj.get("section").getAsString().substring(0, 6);
            if (month.equals(oldMonth)) {
                return --i;
            }
        }
        return 0;
    }

    /**
     * Signals subscribers that the sync-list step has ended, whatever its outcome.
     */
    private void setSyncAllDataEvent() {
        NetworkEvent event = new NetworkEvent();
        event.setAction("com.belmerix.gp920.sync_main_all_data_sync_list");
        EventBus.getDefault().post(event);
    }

    //encode encKey是找出要算sha的資料 然後產出value
    //目前encKey是找出需要比較的值所有被加密過的檔案都要去逐一計算成string 然後再算SHA
    private String getEncodedKeyForSectionCheck(String month, String day) {
        // try-with-resources closes the cursor on every exit. No records for the month and day
        // returns "none". Otherwise the rows are turned into one string with the user's uid and
        // hashed with SHA-256, encoded as Base64.
        try (Cursor cursor = glucoseRecordDAO.getRecordBySectionOfMonth(month, day)) {
            KeyDAO keyDAO = new KeyDAO(context);
            if (!cursor.moveToFirst()) {
                return "none";
            }
            String encryptedValue = keyDAO.generateSectionValueKey(cursor, profile.getUid());
            return keyDAO.getSHA256Base64(encryptedValue);
        }
    }

    /**
     * onSuccess fires for any valid-JSON 2xx reply, even an empty one. onSectionDataEmpty follows
     * it only when sectionData is empty. onFail fires only for non-2xx replies; transport failures
     * call none of these.
     */
    public interface Listener {
        void onSuccess();

        void onFail();

        void onSectionDataEmpty();
    }


}
