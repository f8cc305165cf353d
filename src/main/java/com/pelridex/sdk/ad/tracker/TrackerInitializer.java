package com.pelridex.sdk.ad.tracker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts the single background thread the loggers write on; a second call keeps the first.
 */
public class TrackerInitializer {
    /**
     * Null until initialize runs, and EventLogger.log dereferences it.
     */
    static ExecutorService executor;

    /**
     * Synchronized so that two concurrent first calls cannot create two executors.
     */
    public static synchronized void initialize() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }
}
