/*
 * Keeps a count of started activities in the most recently constructed handler and answers from
 * it, through a static method, whether any is started. The count goes up in onActivityStarted and
 * down in onActivityStopped, and the other lifecycle callbacks do nothing.
 */
package com.belmerix.gp920beta.utilities;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities; the app is in the foreground while one of them is visible.
 * GP920Application registers one per process.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * The last handler constructed. Until one exists, isApplicationInForeground answers false.
     */
    private static MyLifecycleHandler registered;
    private int started;

    public MyLifecycleHandler() {
        registered = this;
    }

    public static boolean isApplicationInForeground() {
        return registered != null && registered.started > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A start and its matching stop cancel out, so the count is back at 0 once every started
        // activity has stopped.
        started--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
