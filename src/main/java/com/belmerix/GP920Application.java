package com.belmerix;

import android.app.Application;
import android.content.pm.PackageManager;

import com.belmerix.database.DatabaseManager;
import com.belmerix.database.IDatabaseManager;
import com.belmerix.gp920beta.database.SQLiteDatabaseManager;
import com.belmerix.gp920beta.utilities.MyLifecycleHandler;

public class GP920Application extends Application {

    private static GP920Application instance;

    public static GP920Application getInstance() {
        return instance;
    }

    public static SQLiteDatabaseManager getSqLiteDatabaseManager() {
        return SQLiteDatabaseManager.getInstance();
    }

    public static IDatabaseManager getDatabaseManager() {
        return DatabaseManager.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
    }

    public String getVersionName() {
        try {
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
