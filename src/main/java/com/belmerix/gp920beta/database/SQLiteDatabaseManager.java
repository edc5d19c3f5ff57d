/*
 * Defines the schema as the CREATE TABLE statements in TABLES and creates them all when the file
 * is first made. It hands out fresh ConfigurationService and GlucoseRecordDAO objects bound to the
 * application context. getInstance rebuilds the helper whenever GP920Application returns a
 * different object, so callers reach the current application's database. clearAll reuses TABLES to
 * find every table name and deletes all rows while keeping the schema.
 */
package com.belmerix.gp920beta.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belmerix.GP920Application;
import com.belmerix.gp920beta.database.dao.GlucoseRecordDAO;
import com.belmerix.gp920beta.database.tables.GlucoseRecord;

/**
 * The app's one SQLite database. The DAOs and the IDatabaseManager both work on it.
 */
public class SQLiteDatabaseManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "gp920.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Each entry must start with "CREATE TABLE <name> " followed by a space, because clearAll
     * reads the third word as the table name.
     */
    static final String[] TABLES = {
            "CREATE TABLE configuration (section TEXT NOT NULL, name TEXT NOT NULL, value TEXT, PRIMARY KEY (section, name))",
            "CREATE TABLE " + GlucoseRecord.TABLE + " (" + GlucoseRecord.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + GlucoseRecord.UID + " INTEGER, " + GlucoseRecord.METER_SN + " TEXT, " + GlucoseRecord.VALUE + " INTEGER, "
                    + GlucoseRecord.RECORD_TIME + " TEXT, " + GlucoseRecord.TYPE + " INTEGER, " + GlucoseRecord.MARK + " INTEGER, "
                    + GlucoseRecord.STATIC_KEY + " TEXT UNIQUE, " + GlucoseRecord.IS_SYNCED + " INTEGER)",
            "CREATE TABLE note (_id INTEGER PRIMARY KEY AUTOINCREMENT, static_key TEXT UNIQUE, text TEXT, is_synced INTEGER)",
            "CREATE TABLE meter (serial_number TEXT PRIMARY KEY, uid INTEGER, name TEXT, meter_model TEXT, firmware_version TEXT, repair_data_mode TEXT, is_bluetooth INTEGER)",
            "CREATE TABLE meter_battery (_id INTEGER PRIMARY KEY AUTOINCREMENT, voltage REAL, create_time TEXT)",
            "CREATE TABLE connections (id TEXT PRIMARY KEY, name TEXT, authorized INTEGER)",
            "CREATE TABLE marketing (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, date TEXT, is_important INTEGER, type INTEGER)",
            "CREATE TABLE health_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, systolic INTEGER, diastolic INTEGER, pulse INTEGER, create_time TEXT, create_time_for_minute TEXT UNIQUE, is_synced INTEGER)",
            "CREATE TABLE follower (id TEXT PRIMARY KEY, name TEXT)",
            "CREATE TABLE follower_invite_link (link TEXT PRIMARY KEY, date TEXT)",
            "CREATE TABLE glucose_article_rule_message (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT, unread_count INTEGER, push_time TEXT)",
            "CREATE TABLE matter_most (team_id TEXT, channel_id TEXT, server_info TEXT, token TEXT, post_id TEXT, PRIMARY KEY (team_id, channel_id))",
            "CREATE TABLE error_record (_id INTEGER PRIMARY KEY AUTOINCREMENT, meter_sn TEXT, error_number INTEGER, glucose INTEGER, customer_code INTEGER, formula_code INTEGER, current REAL, thermal REAL, date_time TEXT, is_synced INTEGER)",
            "CREATE TABLE hba1c_record (_id INTEGER PRIMARY KEY AUTOINCREMENT, record_key TEXT UNIQUE, effective_date TEXT, hba1c_value REAL, source TEXT, is_manual INTEGER, is_sync_to_server INTEGER, is_delete INTEGER)"
    };

    private static SQLiteDatabaseManager instance;

    private final Context context;

    private SQLiteDatabaseManager(Context context) {
        // SQLiteOpenHelper opens the file lazily; onCreate runs on the first getReadableDatabase
        // or getWritableDatabase call when the file doesn't exist yet.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Bound to the running application; a new application (as in each Robolectric test) gets its own.
     */
    public static synchronized SQLiteDatabaseManager getInstance() {
        Context app = GP920Application.getInstance();
        // This is a reference comparison, so any other application object yields a new helper on
        // the same file name.
        if (instance == null || instance.context != app) {
            instance = new SQLiteDatabaseManager(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs in TABLES order inside the helper's creation transaction, so one failing statement
        // leaves no tables.
        for (String sql : TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Not cached: each call builds a new service or DAO over the same database.
     */
    public ConfigurationService provideConfigurationService() {
        return new ConfigurationService(context);
    }

    public GlucoseRecordDAO provideGlucoseRecordDAO() {
        return new GlucoseRecordDAO(context);
    }

    /**
     * Empties every table (logout).
     */
    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        for (String sql : TABLES) {
            // Takes the third space-separated word, so "CREATE TABLE configuration (section ..."
            // gives "configuration". A null where clause deletes every row, and the AUTOINCREMENT
            // counters in sqlite_sequence are not reset.
            db.delete(sql.split(" ")[2], null, null);
        }
    }
}
