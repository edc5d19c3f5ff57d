/*
 * Builds a GlucoseRecordEntity for each entry of data.records, owned by the profile's current uid.
 * The list goes to the DAO's replaceSection for the month and day given at construction. It then
 * posts action_refresh_logbook and download_comment_finish so the logbook reloads.
 */
package com.belmerix.gp920beta.networks.callbacks;

import com.belmerix.GP920Application;
import com.belmerix.gp920beta.models.GlucoseRecordEntity;
import com.belmerix.gp920beta.networks.CallbackUtil;
import com.belmerix.gp920beta.utilities.Profile;
import com.belmerix.utils.JsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A section's records from the server (section download or wide compare): the section's synced
 * local records are replaced by them, so records deleted on the server go too; records not yet
 * uploaded stay.
 */
public class SectionDownloadCallback extends ServerCallback {

    /**
     * month and day pick the section to replace and are passed to replaceSection unchanged.
     */
    private final String month;
    private final String day;

    public SectionDownloadCallback(String month, String day) {
        this.month = month;
        this.day = day;
    }

    @Override
    protected void onSuccess(JsonObject answer) {
        // The uid is read from the profile when the answer arrives, not when the request was made.
        long uid = Profile.getInstance(context).getUid();
        List<GlucoseRecordEntity> records = new ArrayList<>();
        for (JsonElement element : answer.getAsJsonObject("data").getAsJsonArray("records")) {
            JsonObject r = element.getAsJsonObject();
            records.add(new GlucoseRecordEntity(uid, JsonUtils.INSTANCE.getString(r, "meterSn"), JsonUtils.INSTANCE.getInt(r, "value"),
                    JsonUtils.INSTANCE.getString(r, "recordTime"), JsonUtils.INSTANCE.getInt(r, "type"),
                    JsonUtils.INSTANCE.getInt(r, "mark"), JsonUtils.INSTANCE.getString(r, "staticKey"), 1));
        }
        // On failure the base class's empty onFail runs instead, so nothing is replaced, no event
        // is posted, and local records stay as they were.
        GP920Application.getSqLiteDatabaseManager().provideGlucoseRecordDAO().replaceSection(month, day, records);
        CallbackUtil.postEvent("com.belmerix.gp920.action_refresh_logbook", null);
        CallbackUtil.postEvent("com.belmerix.gp920.download_comment_finish", null);
    }
}
