/*
 * Exposes build-time flags and a per-installation id. isChina and isRelease are static. The id
 * comes from an instance obtained through getInstance, which creates it lazily under the class
 * lock and reads the "build_config" preferences of the application object.
 */
package com.belmerix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belmerix.BuildConfig;
import com.belmerix.GP920Application;

import java.util.UUID;

public class BuildConfigUtils {

    private static BuildConfigUtils instance;

    public static synchronized BuildConfigUtils getInstance() {
        if (instance == null) {
            instance = new BuildConfigUtils();
        }
        return instance;
    }

    public static boolean isChina() {
        return BuildConfig.IS_CHINA;
    }

    /** This build has no debug variant. */
    public static boolean isRelease() {
        return true;
    }

    /** A random id made once per installation, naming this device to the server. */
    public String getModifyRandomUUID() {
        SharedPreferences preferences = GP920Application.getInstance()
                .getSharedPreferences("build_config", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        // Only the first call stores a new random UUID. apply updates the in-memory preferences at
        // once, so later calls return the same value until app data is cleared.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
