/*
 * Stores each connection as a row keyed by id, with its authorized flag as 1 or 0, and lists the
 * authorized names. Reads and writes go through SQLiteDatabaseManager's database.
 */
package com.belmerix.gp920beta.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belmerix.gp920beta.database.SQLiteDatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The care teams and clinics the account is connected to.
 */
public class ConnectionsDAO {

    private static ConnectionsDAO instance;

    public static synchronized ConnectionsDAO getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionsDAO();
        }
        return instance;
    }

    /**
     * Saving an id that already exists replaces its name and flag.
     */
    public void saveConnection(String id, String name, boolean authorized) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        // Stored as 1 or 0 so that getAuthorized's "authorized = 1" matches exactly the authorized
        // rows.
        values.put("authorized", authorized ? 1 : 0);
        SQLiteDatabaseManager.getInstance().getWritableDatabase()
                .insertWithOnConflict("connections", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Names of the connections the account has authorized.
     */
    public List<String> getAuthorized() {
        // Empty when none is authorized; a name shared by two ids appears twice.
        List<String> names = new ArrayList<>();
        try (Cursor c = SQLiteDatabaseManager.getInstance().getReadableDatabase()
                .rawQuery("SELECT name FROM connections WHERE authorized = 1", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }
}
