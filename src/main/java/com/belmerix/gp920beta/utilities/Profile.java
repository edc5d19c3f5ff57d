/*
 * Gives the signed-in account's uid, account and name as strings stored under one configuration
 * section, and save writes all three. getInstance keeps one instance bound to the application
 * context, and that context is used only to look up the section name.
 */
package com.belmerix.gp920beta.utilities;

import android.content.Context;

import com.belmerix.GP920Application;
import com.belmerix.R;
import com.belmerix.gp920beta.database.ConfigurationService;

/**
 * The signed-in account (uid, account, name), read from the profile section of the configuration
 * table each time, so a logout that clears the database also clears it here.
 */
public class Profile {

    static final String UID = "uid";
    static final String ACCOUNT = "account";
    static final String NAME = "name";

    private static Profile instance;

    private final Context context;

    private Profile(Context context) {
        this.context = context;
    }

    public static synchronized Profile getInstance(Context context) {
        // A null context falls back to the application instance, so callers without a context
        // still reach the same section.
        Context app = context != null ? context.getApplicationContext() : GP920Application.getInstance();
        // A new instance is built only when the application context differs from the one held.
        if (instance == null || instance.context != app) {
            instance = new Profile(app);
        }
        return instance;
    }

    private String get(String name) {
        // A key that was never written reads as the empty string, which getUid turns into 0.
        return ConfigurationService.getInstance().getConfig(context.getString(R.string.config_section_profile), name, "");
    }

    /**
     * 0 when nobody is signed in.
     */
    public Long getUid() {
        String uid = get(UID);
        // Text that is neither empty nor a whole number makes parseLong throw
        // NumberFormatException.
        return uid.isEmpty() ? 0L : Long.parseLong(uid);
    }

    public String getAccount() {
        return get(ACCOUNT);
    }

    public String getName() {
        return get(NAME);
    }

    public void save(long uid, String account, String name) {
        ConfigurationService service = ConfigurationService.getInstance();
        String section = context.getString(R.string.config_section_profile);
        // The uid is stored as its decimal text, which is the form getUid parses back. Each field
        // is written in its own call.
        service.setConfig(section, UID, String.valueOf(uid));
        service.setConfig(section, ACCOUNT, account);
        service.setConfig(section, NAME, name);
    }
}
