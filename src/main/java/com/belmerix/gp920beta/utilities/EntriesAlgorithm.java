package com.belmerix.gp920beta.utilities;

import com.belmerix.executor.AppExecutors;
import com.belmerix.gp920beta.database.dao.GlucoseRecordDAO;
import com.belmerix.gp920beta.models.GlucoseRecordEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The readings tab's history: readings grouped by day, newest day first.
 */
public class EntriesAlgorithm {

    public interface QueryFirstEntriesHistoryItemCallback {
        void onResult(List<GlucoseRecordEntity> glucoseRecordList);
    }

    private static final String DATE_TIME = "yyyyMMddHHmmss";

    private static EntriesAlgorithm instance;

    public static synchronized EntriesAlgorithm getInstance() {
        if (instance == null) {
            instance = new EntriesAlgorithm();
        }
        return instance;
    }

    /**
     * The first history item up to the UTC moment utc (yyyyMMddHHmmss): the readings of the newest
     * day holding one, newest first; empty when there are none. Readings carry the meter's local time.
     */
    public void queryFirstEntriesHistoryItem(String utc, QueryFirstEntriesHistoryItemCallback callback) {
        AppExecutors executors = AppExecutors.getInstance();
        executors.diskIO().execute(() -> {
            String until = DateFormatTools.getCustomUTCtoLocal(utc, DATE_TIME, DATE_TIME);
            List<GlucoseRecordEntity> item = new ArrayList<>();
            for (GlucoseRecordEntity record : new GlucoseRecordDAO(null).getRecords(0)) {
                String time = record.getRecordTime();
                if (time.compareTo(until) > 0) {
                    continue;
                }
                if (!item.isEmpty() && !time.startsWith(item.get(0).getRecordTime().substring(0, 8))) {
                    break;
                }
                item.add(record);
            }
            executors.mainThread().execute(() -> callback.onResult(item));
        });
    }
}
