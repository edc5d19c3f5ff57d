package com.belmerix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belmerix.GP920Application;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The in-app messages push notifications left while the app was in the foreground, oldest first,
 * each with its payload. They are kept in the app's own preferences, so a logout clears them.
 */
public class BroadcastMessageManager {

    private static final String KEY = "broadcast_messages";
    private static BroadcastMessageManager instance;

    public static synchronized BroadcastMessageManager getInstance() {
        if (instance == null) {
            instance = new BroadcastMessageManager();
        }
        return instance;
    }

    private SharedPreferences preferences() {
        Context app = GP920Application.getInstance();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private JsonArray queue() {
        return JsonParser.parseString(preferences().getString(KEY, "[]")).getAsJsonArray();
    }

    public synchronized void saveBroadcastMessage(String message, JsonObject json) {
        JsonObject entry = new JsonObject();
        entry.addProperty("message", message == null ? "" : message);
        entry.add("payload", json == null ? new JsonObject() : json);
        JsonArray queue = queue();
        queue.add(entry);
        preferences().edit().putString(KEY, queue.toString()).apply();
    }

    /**
     * The oldest message not shown yet ("message" and its "payload"), taken off the queue so it is
     * shown once; null when none waits.
     */
    public synchronized JsonObject pollUnShownMessage() {
        JsonArray queue = queue();
        if (queue.size() == 0) {
            return null;
        }
        JsonObject entry = queue.remove(0).getAsJsonObject();
        preferences().edit().putString(KEY, queue.toString()).apply();
        return entry;
    }
}
