package com.belmerix.gp920beta.database.tables;

/**
 * The glucose_record table. ID is also the Intent extra that carries a record's id.
 */
public class GlucoseRecord {
    public static final String TABLE = "glucose_record";
    public static final String ID = "_id";
    public static final String UID = "uid";
    public static final String METER_SN = "meter_sn";
    /** mg/dL */
    public static final String VALUE = "value";
    /** yyyyMMddHHmmss; its first 8 characters name the record's section (month + day). */
    public static final String RECORD_TIME = "record_time";
    /** 0 glucose, 1 ketones */
    public static final String TYPE = "type";
    /** meal mark */
    public static final String MARK = "mark";
    /** the record's key shared with the server */
    public static final String STATIC_KEY = "static_key";
    public static final String IS_SYNCED = "is_synced";
}
