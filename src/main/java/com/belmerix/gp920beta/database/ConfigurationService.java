/*
 * A thin layer over SQLiteDatabaseManager's configuration table. setConfig upserts a row keyed by
 * (section, name), and getConfig reads it back with a fallback. The context is only used to look
 * up the string resources that name the sync flag.
 */
package com.belmerix.gp920beta.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belmerix.R;

/**
 * Settings kept as (section, name, value) rows of the configuration table.
 */
public class ConfigurationService {

    private final Context context;

    ConfigurationService(Context context) {
        this.context = context;
    }

    /**
     * Returns a new object on each call; all of them share the one database and hold no state of
     * their own.
     */
    public static ConfigurationService getInstance() {
        return SQLiteDatabaseManager.getInstance().provideConfigurationService();
    }

    /**
     * The stored value, or defaultValue when the row is missing or holds null.
     */
    public String getConfig(String section, String name, String defaultValue) {
        try (Cursor cursor = SQLiteDatabaseManager.getInstance().getReadableDatabase().rawQuery(
                "SELECT value FROM configuration WHERE section = ? AND name = ?", new String[]{section, name})) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return defaultValue;
        }
    }

    /**
     * CONFLICT_REPLACE on the (section, name) primary key overwrites an existing value; a null
     * value reads back as the default.
     */
    public void setConfig(String section, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("section", section);
        values.put("name", name);
        values.put("value", value);
        SQLiteDatabaseManager.getInstance().getWritableDatabase()
                .insertWithOnConflict("configuration", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * True while the sync-all task has marked itself running ("1").
     */
    public boolean isSyncAllDating() {
        // A missing row reads as "0", and any value other than "1" is false.
        return "1".equals(getConfig(context.getString(R.string.config_section_sync_data),
                context.getString(R.string.config_name_sync_data_syncing), "0"));
    }
}
