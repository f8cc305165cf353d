package com.pelridex.sdk.ad.tracker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local event store: table log (type, info), type 1 being a network event.
 */
public class EventDbHelper extends SQLiteOpenHelper {

    public EventDbHelper(Context context) {
        // This is version 1. onUpgrade does nothing, so raising the version keeps the old table as
        // it is.
        super(context, "pelridex_event.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id autoincrements, so rows keep the order they were inserted in.
        db.execSQL("create table log (id integer primary key autoincrement, type integer, info text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
