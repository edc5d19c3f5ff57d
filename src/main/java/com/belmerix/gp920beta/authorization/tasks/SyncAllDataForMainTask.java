package com.belmerix.gp920beta.authorization.tasks;

import android.content.Context;
import android.database.Cursor;

import com.belmerix.R;
import com.belmerix.event.NetworkEvent;
import com.belmerix.gp920beta.authorization.UploadGlucoseRecordQueue;
import com.belmerix.gp920beta.database.ConfigurationService;
import com.belmerix.gp920beta.database.SQLiteDatabaseManager;
import com.belmerix.gp920beta.database.tables.GlucoseRecord;
import com.belmerix.gp920beta.networks.NetworkController;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's sync with the server: uploads the readings the server lacks, then has every
 * section compared and downloaded from the oldest month held to now (the newest three months when
 * nothing is held), and the health data synced. It ends when the sync list has been handled,
 * posting sync_main_all_data_complete.
 */
public class SyncAllDataForMainTask {

    private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("uuuuMM");

    private final Context context;
    private final boolean isLoginOrRegister;
    private final ConfigurationService configurationService = SQLiteDatabaseManager.getInstance().provideConfigurationService();
    private boolean syncing;

    public SyncAllDataForMainTask(Context context, Boolean isLoginOrRegister) {
        this.context = context.getApplicationContext();
        this.isLoginOrRegister = Boolean.TRUE.equals(isLoginOrRegister);
    }

    /** The stored syncing flag other screens read (ConfigurationService.isSyncAllDating). */
    public void setSyncAllConfig(boolean isSyncing) {
        configurationService.setConfig(context.getString(R.string.config_section_sync_data),
                context.getString(R.string.config_name_sync_data_syncing), isSyncing ? "1" : "0");
    }

    public void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void unRegisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    public boolean isSyncing() {
        return syncing;
    }

    public void execute() {
        syncing = true;
        setSyncAllConfig(true);
        UploadGlucoseRecordQueue.Companion.getInstance().uploadLocalEntityListHaveNotSync();
        NetworkController networkController = NetworkController.getInstance();
        networkController.syncList(isLoginOrRegister, monthsToSync(), false, null);
        networkController.healthDataSyncServer(configurationService.getConfig(context.getString(R.string.config_section_profile),
                context.getString(R.string.config_name_profile_health_data_last_sync_time), ""), 0, true);
    }

    /** null without local readings; else every month from the oldest held to now (at least two, so all are taken). */
    private List<String> monthsToSync() {
        try (Cursor cursor = SQLiteDatabaseManager.getInstance().getReadableDatabase().rawQuery(
                "SELECT MIN(substr(" + GlucoseRecord.RECORD_TIME + ", 1, 6)) FROM " + GlucoseRecord.TABLE, null)) {
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                return null;
            }
            YearMonth now = YearMonth.now();
            YearMonth month = YearMonth.parse(cursor.getString(0), MONTH);
            if (!month.isBefore(now)) {
                month = now.minusMonths(1);
            }
            List<String> months = new ArrayList<>();
            for (; !month.isAfter(now); month = month.plusMonths(1)) {
                months.add(month.format(MONTH));
            }
            return months;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkEvent(NetworkEvent event) {
        if (syncing && "com.belmerix.gp920.sync_main_all_data_sync_list".equals(event.getAction())) {
            syncing = false;
            setSyncAllConfig(false);
            NetworkEvent complete = new NetworkEvent();
            complete.setAction("com.belmerix.gp920.sync_main_all_data_complete");
            EventBus.getDefault().post(complete);
        }
    }
}
