/*
 * Writes each healthData entry as its own HealthData row and gathers the hbA1c entries into one
 * batch. It stores the answer's syncTime in the profile configuration, then saves the batch. Any
 * failure falls to the base class's empty onFail: no event is posted, the stored sync time stays
 * as it was, and a sync-all gets no finish_call_api from this call.
 */
package com.belmerix.gp920beta.networks.callbacks;

import android.content.Intent;

import com.belmerix.GP920Application;
import com.belmerix.R;
import com.belmerix.database.IDatabaseManager;
import com.belmerix.database.entity.HbA1cRecord;
import com.belmerix.database.entity.health_data.HealthData;
import com.belmerix.gp920beta.networks.CallbackUtil;
import com.belmerix.utils.JsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Blood-pressure and HbA1c records changed on the server since the last sync: stored, the server's
 * sync time kept for the next call, then sync_a1c_complete posted (and finish_call_api during a
 * sync-all).
 */
public class HealthDataSyncCallback extends ServerCallback {

    /**
     * True only adds the finish_call_api broadcast; storing and events are the same either way.
     */
    private final boolean isSyncAll;

    public HealthDataSyncCallback(boolean isSyncAll) {
        this.isSyncAll = isSyncAll;
    }

    @Override
    protected void onSuccess(JsonObject answer) {
        JsonObject data = answer.getAsJsonObject("data");
        IDatabaseManager databaseManager = GP920Application.getDatabaseManager();
        for (JsonElement element : data.getAsJsonArray("healthData")) {
            JsonObject h = element.getAsJsonObject();
            // The empty completion means nothing here waits for these inserts.
            databaseManager.insertHealthData(new HealthData(JsonUtils.INSTANCE.getInt(h, "systolic"), JsonUtils.INSTANCE.getInt(h, "diastolic"),
                    JsonUtils.INSTANCE.getInt(h, "pulse"), JsonUtils.INSTANCE.getString(h, "createTime"), 1), () -> {
            });
        }
        // Collected rather than inserted one by one, so the whole list goes to save in a single
        // call.
        List<HbA1cRecord> hbA1cRecords = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("hbA1c")) {
            JsonObject a = element.getAsJsonObject();
            hbA1cRecords.add(new HbA1cRecord(JsonUtils.INSTANCE.getString(a, "recordKey"), JsonUtils.INSTANCE.getString(a, "effectiveDate"),
                    a.get("hbA1cValue").getAsFloat(), JsonUtils.INSTANCE.getString(a, "source"), JsonUtils.INSTANCE.getInt(a, "manual"), 1));
        }
        // Stored under the profile section before the HbA1c batch is saved, so the next sync asks
        // only for changes after this answer.
        GP920Application.getSqLiteDatabaseManager().provideConfigurationService().setConfig(
                context.getString(R.string.config_section_profile),
                context.getString(R.string.config_name_profile_health_data_last_sync_time),
                JsonUtils.INSTANCE.getString(data, "syncTime"));
        // sync_a1c_complete is posted from the save's completion, so listeners see the rows
        // already saved. The Kotlin function type needs Unit returned.
        databaseManager.provideNewHbA1cRecordDataSource().save(hbA1cRecords, () -> {
            CallbackUtil.postEvent("com.belmerix.gp920.sync_a1c_complete", null);
            return kotlin.Unit.INSTANCE;
        });
        // Broadcast right after the save is started, without waiting for its completion. The API
        // extra names this call as healthDataSync.
        if (isSyncAll) {
            context.sendBroadcast(new Intent("com.belmerix.gp920.finish_call_api").putExtra("API", "healthDataSync"));
        }
    }
}
