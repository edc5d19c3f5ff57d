package com.belmerix.gp920beta.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belmerix.gp920beta.database.SQLiteDatabaseManager;
import com.belmerix.gp920beta.database.tables.GlucoseRecord;
import com.belmerix.gp920beta.models.GlucoseRecordEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Glucose records. A section is one day: month "yyyyMM" plus day "dd", the first 8 characters of
 * the record time, the unit the server compares and downloads.
 */
public class GlucoseRecordDAO {

    private static final String SECTION = "substr(" + GlucoseRecord.RECORD_TIME + ", 1, 8) = ?";

    public GlucoseRecordDAO(Context context) {
    }

    private SQLiteDatabase db() {
        return SQLiteDatabaseManager.getInstance().getWritableDatabase();
    }

    /**
     * The section's records in a fixed order (time, then static key); the caller closes the cursor.
     */
    public Cursor getRecordBySectionOfMonth(String month, String day) {
        return db().query(GlucoseRecord.TABLE, null, SECTION, new String[]{month + day}, null, null,
                GlucoseRecord.RECORD_TIME + ", " + GlucoseRecord.STATIC_KEY);
    }

    /**
     * The newest record, or null when there is none.
     */
    public GlucoseRecordEntity getLastGlucoseRecordEntity() {
        try (Cursor cursor = db().query(GlucoseRecord.TABLE, null, null, null, null, null,
                GlucoseRecord.RECORD_TIME + " DESC, " + GlucoseRecord.ID + " DESC", "1")) {
            return cursor.moveToFirst() ? GlucoseRecordEntity.fromCursor(cursor) : null;
        }
    }

    /**
     * The records of one type (0 glucose, 1 ketones), newest first.
     */
    public List<GlucoseRecordEntity> getRecords(int type) {
        List<GlucoseRecordEntity> records = new ArrayList<>();
        try (Cursor cursor = db().query(GlucoseRecord.TABLE, null, GlucoseRecord.TYPE + " = ?",
                new String[]{String.valueOf(type)}, null, null, GlucoseRecord.RECORD_TIME + " DESC, " + GlucoseRecord.ID + " DESC")) {
            while (cursor.moveToNext()) {
                records.add(GlucoseRecordEntity.fromCursor(cursor));
            }
        }
        return records;
    }

    /**
     * The record with this id, or null.
     */
    public GlucoseRecordEntity getRecordById(int id) {
        try (Cursor cursor = db().query(GlucoseRecord.TABLE, null, GlucoseRecord.ID + " = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            return cursor.moveToFirst() ? GlucoseRecordEntity.fromCursor(cursor) : null;
        }
    }

    /**
     * Inserts the record, or replaces the one with the same static key. Returns its row id.
     */
    public long saveRecord(GlucoseRecordEntity entity) {
        return db().insertWithOnConflict(GlucoseRecord.TABLE, null, entity.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Makes the section hold what the server sent: its synced records are dropped, then the given
     * ones saved. Records not yet uploaded stay.
     */
    public void replaceSection(String month, String day, List<GlucoseRecordEntity> records) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete(GlucoseRecord.TABLE, SECTION + " AND " + GlucoseRecord.IS_SYNCED + " = 1", new String[]{month + day});
            for (GlucoseRecordEntity entity : records) {
                saveRecord(entity);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
