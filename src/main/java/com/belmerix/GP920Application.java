/*
 * Sets up the process as it starts: it records itself as the shared instance, registers a
 * lifecycle handler and turns a fixed set of app broadcasts into EventBus posts. onCreate builds
 * one IntentFilter from the three action groups and registers eventRelay under it, so the relay
 * sees only those actions and sorts each into a BgmEvent, a MatterMostEvent or a NetworkEvent.
 * Static accessors hand out the two database singletons and the instance stored in onCreate.
 */
package com.belmerix;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.belmerix.database.DatabaseManager;
import com.belmerix.database.IDatabaseManager;
import com.belmerix.event.BgmEvent;
import com.belmerix.event.MatterMostEvent;
import com.belmerix.event.NetworkEvent;
import com.belmerix.gp920beta.database.SQLiteDatabaseManager;
import com.belmerix.gp920beta.utilities.MyLifecycleHandler;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.List;

public class GP920Application extends Application {

    /**
     * Null until onCreate runs, so getInstance returns null if it is called before the application
     * is created.
     */
    private static GP920Application instance;

    /** App broadcasts that the screens read as EventBus events: the relay hands each on as its event. */
    private static final List<String> BGM_EVENT_BROADCASTS = Arrays.asList("action_start_scan",
            "com.belmerix.android.ble.connecting");
    private static final List<String> NETWORK_EVENT_BROADCASTS = Arrays.asList(
            "com.belmerix.gp920.action_refresh_overview",
            "com.belmerix.gp920.action_refresh_logbook",
            "com.belmerix.gp920.discard_token_finish",
            "com.belmerix.gp920.receive_notification_inapp");
    private static final String MATTER_MOST_EVENT_BROADCAST = "com.belmerix.gp920.update_team_unread_count";

    private final BroadcastReceiver eventRelay = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BGM_EVENT_BROADCASTS.contains(intent.getAction())) {
                // The BgmEvent keeps the received Intent itself, extras included, rather than a
                // copy.
                EventBus.getDefault().post(new BgmEvent(intent));
            } else if (MATTER_MOST_EVENT_BROADCAST.equals(intent.getAction())) {
                EventBus.getDefault().post(new MatterMostEvent(intent.getAction()));
            } else {
                NetworkEvent event = new NetworkEvent();
                event.setAction(intent.getAction());
                event.getIntent().putExtras(intent);
                EventBus.getDefault().post(event);
            }
        }
    };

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
        IntentFilter filter = new IntentFilter();
        BGM_EVENT_BROADCASTS.forEach(filter::addAction);
        NETWORK_EVENT_BROADCASTS.forEach(filter::addAction);
        filter.addAction(MATTER_MOST_EVENT_BROADCAST);
        // The receiver is registered as not exported, so broadcasts from other apps do not reach
        // it.
        registerReceiver(eventRelay, filter, RECEIVER_NOT_EXPORTED);
    }

    public String getVersionName() {
        try {
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // A missing package and a null versionName both give an empty string, never null.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
