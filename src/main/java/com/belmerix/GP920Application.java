package com.belmerix;

import android.app.Application;
import android.content.pm.PackageManager;

public class GP920Application extends Application {

    private static GP920Application instance;

    public static GP920Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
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
