/*
 * Turns an event name and its params into a JSON text {name, params, time} and queues a row insert
 * on TrackerInitializer's executor, so the caller never waits on the database.
 * TrackerInitializer.initialize() must run before the first log, because until then the executor
 * is null.
 */
package com.pelridex.sdk.ad.tracker;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Records each event as one type 1 row of the log table, written on the tracker thread.
 */
public class EventLogger {
    private final EventDbHelper dbHelper;

    public EventLogger(Context context) {
        dbHelper = new EventDbHelper(context);
    }

    void log(String name, Map<String, Object> params) {
        // The ContentValues are built completely on the caller's thread; the queued task only
        // inserts them.
        final ContentValues values = new ContentValues();
        try {
            JSONObject info = new JSONObject();
            info.put("name", name);
            info.put("params", new JSONObject(params));
            info.put("time", System.currentTimeMillis());
            values.put("type", 1);
            values.put("info", info.toString());
        } catch (JSONException e) {
            return;
        }
        TrackerInitializer.executor.execute(new Runnable() {
            @Override
            public void run() {
                dbHelper.getWritableDatabase().insert("log", null, values);
            }
        });
    }
}
