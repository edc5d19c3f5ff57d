/*
 * Carries one glucose_record row between the database and the rest of the app. fromCursor reads a
 * row by the column names in GlucoseRecord, and toContentValues writes the entity back under the
 * same names. The row id travels only one way: it is read from the database and never written.
 */
package com.belmerix.gp920beta.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.belmerix.gp920beta.database.tables.GlucoseRecord;

public class GlucoseRecordEntity {

    /**
     * Set only by fromCursor; an entity built with the constructor keeps 0 until it is reloaded
     * from the table.
     */
    private int id;
    private long uid;
    private String meterSn;
    private int value;
    private String recordTime;
    private int type;
    private int mark;
    private String staticKey;
    private int isSynced;

    public GlucoseRecordEntity(long uid, String meterSn, int value, String recordTime, int type, int mark, String staticKey, int isSynced) {
        this.uid = uid;
        this.meterSn = meterSn;
        this.value = value;
        this.recordTime = recordTime;
        this.type = type;
        this.mark = mark;
        this.staticKey = staticKey;
        this.isSynced = isSynced;
    }

    public static GlucoseRecordEntity fromCursor(Cursor c) {
        // Each column is looked up by name, so the query that fed the cursor has to select all
        // nine columns. A missing one throws IllegalArgumentException rather than yielding a
        // default.
        GlucoseRecordEntity entity = new GlucoseRecordEntity(
                c.getLong(c.getColumnIndexOrThrow(GlucoseRecord.UID)),
                c.getString(c.getColumnIndexOrThrow(GlucoseRecord.METER_SN)),
                c.getInt(c.getColumnIndexOrThrow(GlucoseRecord.VALUE)),
                c.getString(c.getColumnIndexOrThrow(GlucoseRecord.RECORD_TIME)),
                c.getInt(c.getColumnIndexOrThrow(GlucoseRecord.TYPE)),
                c.getInt(c.getColumnIndexOrThrow(GlucoseRecord.MARK)),
                c.getString(c.getColumnIndexOrThrow(GlucoseRecord.STATIC_KEY)),
                c.getInt(c.getColumnIndexOrThrow(GlucoseRecord.IS_SYNCED)));
        // The id is not a constructor argument, so it is assigned after construction straight into
        // the field.
        entity.id = c.getInt(c.getColumnIndexOrThrow(GlucoseRecord.ID));
        return entity;
    }

    /**
     * _id is left out, so inserting these values lets the database assign a new id. Every other
     * column is written as held, including the sync flag.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(GlucoseRecord.UID, uid);
        values.put(GlucoseRecord.METER_SN, meterSn);
        values.put(GlucoseRecord.VALUE, value);
        values.put(GlucoseRecord.RECORD_TIME, recordTime);
        values.put(GlucoseRecord.TYPE, type);
        values.put(GlucoseRecord.MARK, mark);
        values.put(GlucoseRecord.STATIC_KEY, staticKey);
        values.put(GlucoseRecord.IS_SYNCED, isSynced);
        return values;
    }

    public int getId() {
        return id;
    }

    public long getUid() {
        return uid;
    }

    public String getMeterSn() {
        return meterSn;
    }

    public int getValue() {
        return value;
    }

    public String getRecordTime() {
        return recordTime;
    }

    public int getType() {
        return type;
    }

    public int getMark() {
        return mark;
    }

    public String getStaticKey() {
        return staticKey;
    }
}
