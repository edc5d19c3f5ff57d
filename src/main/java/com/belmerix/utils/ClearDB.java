package com.belmerix.utils;

import android.content.Context;

import com.belmerix.gp920beta.database.SQLiteDatabaseManager;

/**
 * Clears the local data of the signed-in account (every table, the profile with it).
 */
public class ClearDB {

    public ClearDB(Context context) {
        SQLiteDatabaseManager.getInstance().clearAll();
    }
}
