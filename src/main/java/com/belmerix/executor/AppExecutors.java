/*
 * Holds the app's three executors behind a singleton that is built on first use; getInstance is
 * synchronized, so concurrent first calls still create only one instance. The main-thread executor
 * wraps each command in a post to the main looper.
 */
package com.belmerix.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One disk thread (database work runs in order), a small network pool and the main thread.
 */
public class AppExecutors {

    private static AppExecutors instance;

    private final Executor diskIO = Executors.newSingleThreadExecutor();
    private final Executor networkIO = Executors.newFixedThreadPool(3);
    /**
     * A new Handler is made for each command, but all of them post to the same main looper queue.
     */
    private final Executor mainThread = command -> new Handler(Looper.getMainLooper()).post(command);

    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public Executor diskIO() {
        return diskIO;
    }

    public Executor networkIO() {
        return networkIO;
    }

    public Executor mainThread() {
        return mainThread;
    }
}
