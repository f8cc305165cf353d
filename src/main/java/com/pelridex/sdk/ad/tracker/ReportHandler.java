package com.pelridex.sdk.ad.tracker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event to every registered logger; with none registered an event is dropped.
 */
public class ReportHandler {
    /**
     * Copy-on-write lets register run while another thread iterates the list in onEvent.
     */
    private static final List<EventLogger> loggers = new CopyOnWriteArrayList<>();

    public static void register(EventLogger logger) {
        loggers.add(logger);
    }

    /**
     * Every logger receives the same params map.
     */
    public static void onEvent(String name, Map<String, Object> params) {
        for (EventLogger logger : loggers) {
            logger.log(name, params);
        }
    }
}
