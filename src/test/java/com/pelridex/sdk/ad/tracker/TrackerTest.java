/*
 * Checks the event log that the tracker keeps in the SQLite table log. Each SDK start, slot
 * request, fill and click adds a type 1 row whose info is a JSON object with a name and params.
 * The next start that has network posts those rows as one JSON array and then deletes them, while
 * rows of other types stay in the table. The test also checks that reportUrls pings each given URL
 * once, signed with sign, nonce and a future et. rows() first drains the tracker executor, so
 * every assertion on the table sees what was logged before it.
 */
package com.pelridex.sdk.ad.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.pelridex.sdk.TestSupport;
import com.pelridex.sdk.ad.RewardVideoAdManager;
import com.pelridex.sdk.ad.model.AdCacheEntry;
import com.pelridex.sdk.ad.model.AdInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    @Test
    public void recordsEventsAndUploadsThemAtTheNextStart() throws Exception {
        // start(true) brings the SDK up with network and logs sdk_init first; the load and then
        // handleAdClick with click type 2 add ad_slot, ad_fill and ad_click, in that order.
        TestSupport.start(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdInfo ad = ((AdCacheEntry) TestSupport.load("video_landing").ad).adInfo;
        RewardVideoAdManager.handleAdClick(activity, ad, 2, null);

        List<String> rows = rows();
        assertEquals(Arrays.asList("sdk_init", "ad_slot", "ad_fill", "ad_click"), names(rows));
        assertEquals("video_landing", params(rows.get(1)).getString("slot_id"));
        // Rows 2 and 3 (ad_fill and ad_click) carry the ad's identity: the slot, the uuid of the
        // loaded AdInfo and the adx_info given for this slot; ad_slot is checked only for slot_id.
        for (String adEvent : rows.subList(2, 4)) {
            JSONObject params = params(adEvent);
            assertEquals("video_landing", params.getString("slot_id"));
            assertEquals(ad.uuid, params.getString("uuid"));
            assertEquals("stub-video_landing", params.getString("adx_info"));
        }
        assertEquals("2", params(rows.get(3)).getString("click_type"));

        // The upload count is read before the restart, so awaitUpload waits for and returns the
        // first upload after it rather than an earlier one.
        int uploads = TestSupport.server().uploads().size();
        TestSupport.start(true); // the next start of the app
        JSONArray uploaded = new JSONArray(awaitUpload(uploads));
        // The upload must hold every row logged before the restart, in id order, with each element
        // serialising to the exact stored info string.
        assertEquals(rows.size(), uploaded.length());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(rows.get(i), uploaded.getJSONObject(i).toString());
        }
        // The uploaded rows have been deleted, so only the sdk_init row of the new start is left.
        assertEquals(Collections.singletonList("sdk_init"), names(rows())); // only this start's
    }

    @Test
    public void offlineRowsWaitAndTrackerPings() throws Exception {
        TestSupport.start(true);
        assertEquals(1, rows().size());
        int uploads = TestSupport.server().uploads().size();
        TestSupport.start(false); // no network: nothing read, nothing cleared
        assertEquals(Arrays.asList("sdk_init", "sdk_init"), names(rows()));
        // EventDbHelper opens the same table the tracker writes, so a row of another type can be
        // added directly to show that the upload skips it.
        SQLiteDatabase db = new EventDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("insert into log (type, info) values (?, ?)", new Object[]{2, "{}"}); // not read, so kept
        TestSupport.start(true);
        // The upload holds exactly the two sdk_init rows logged before this start, and the type 2
        // row is still in the table afterwards.
        assertEquals(2, new JSONArray(awaitUpload(uploads)).length());
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "log", "type=2"));
        // Exactly one upload since the count was taken shows that the offline start sent nothing.
        assertEquals(uploads + 1, TestSupport.server().uploads().size());

        // A null or an empty list must return without throwing and without pinging; the two URLs
        // then give exactly one ping each, as counted below.
        ReportEvents.reportUrls(null);
        ReportEvents.reportUrls(Collections.<String>emptyList());
        String base = TestSupport.server().base();
        ReportEvents.reportUrls(Arrays.asList(base + "/track/imp?slot=urls_a", base + "/track/jump?slot=urls_b"));
        TestSupport.awaitPings("slot=urls_", 2);
        for (String ping : TestSupport.server().pings()) {
            if (ping.contains("slot=urls_")) {
                Uri uri = Uri.parse(ping);
                assertFalse(ping, TextUtils.isEmpty(uri.getQueryParameter("sign")));
                assertFalse(ping, TextUtils.isEmpty(uri.getQueryParameter("nonce")));
                // et is compared with the current time in whole seconds, so it must be a Unix time
                // in seconds that is still ahead.
                assertTrue(ping, Long.parseLong(uri.getQueryParameter("et")) > System.currentTimeMillis() / 1000);
            }
        }
        assertEquals(1, TestSupport.pings("slot=urls_a"));
        assertEquals(1, TestSupport.pings("slot=urls_b"));
    }

    /** The info of each type 1 row, once the tracker thread has written what was logged. */
    private static List<String> rows() throws Exception {
        // get() blocks until this empty task has run, so writes queued on the tracker executor
        // ahead of it reach the table before the query.
        TrackerInitializer.executor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        List<String> rows = new ArrayList<>();
        // Ordering by id returns the rows in the order they were logged; the type check makes
        // rows() fail on any other type, so it is not called once a type 2 row is inserted.
        Cursor cursor = new EventDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .query("log", new String[]{"type", "info"}, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            assertEquals(1, cursor.getInt(0));
            rows.add(cursor.getString(1));
        }
        cursor.close();
        return rows;
    }

    private static List<String> names(List<String> rows) throws Exception {
        List<String> names = new ArrayList<>();
        for (String row : rows) {
            names.add(new JSONObject(row).getString("name"));
        }
        return names;
    }

    private static JSONObject params(String row) throws Exception {
        return new JSONObject(row).getJSONObject("params");
    }

    /**
     * Polls until the server holds more than before uploads, then returns the one at index before;
     * e.g. with 3 earlier uploads it returns uploads().get(3).
     */
    private static String awaitUpload(final int before) throws Exception {
        TestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return TestSupport.server().uploads().size() > before;
            }
        });
        return TestSupport.server().uploads().get(before);
    }
}
