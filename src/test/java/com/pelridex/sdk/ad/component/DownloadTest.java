/*
 * Exercises DownloadService with the server's "video_download" slot. click() calls handleAdClick
 * with a Calls recorder, takes the started service intent and runs onHandleIntent on the test
 * thread. awaitDone polls until pendingDownloads is empty and every recorder ends in "complete" or
 * "failed". Tests check callback order, pings sent to the server, installer intents, the
 * notification intent, the receiver's path check, package-added handling, and rows in
 * EventDbHelper's "log" table. start() sets app, which every helper reads.
 */
package com.pelridex.sdk.ad.component;

import static com.pelridex.sdk.TestSupport.await;
import static com.pelridex.sdk.TestSupport.awaitPings;
import static com.pelridex.sdk.TestSupport.pings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelridex.sdk.TestSupport;
import com.pelridex.sdk.ad.RewardVideoAdManager;
import com.pelridex.sdk.ad.model.AdCacheEntry;
import com.pelridex.sdk.ad.model.AdInfo;
import com.pelridex.sdk.ad.tracker.EventDbHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * PKG is the package named by the downloaded ad, as the recorded calls show. NO_LAUNCHER is
     * installed without a launcher activity.
     */
    private static final String PKG = "com.example.rewardgame", NO_LAUNCHER = "com.example.nolauncher";
    private Application app;

    @Test
    public void clickDownloadsTheApkAndOpensTheInstaller() throws Exception {
        AdInfo ad = start();
        // Server pings persist across tests in the JVM, so counts are taken first and later waits
        // ask for one more than these.
        int starts = pings("startdownload?slot=video_download"), finishes = pings("finishdownload?slot=video_download");
        Calls calls = download(ad);
        assertEquals(100000, apk().length());
        // The first call is "start" with the total and the last is "complete". Everything in
        // between is progress, such as "40000/100000", where removing "/100000" leaves 40000 to
        // parse.
        assertEquals("start 100000 " + PKG, calls.remove(0));
        assertEquals("complete 100000 " + PKG, calls.remove(calls.size() - 1));
        long last = 0;
        for (String progress : calls) { // "curr/total", rising
            long bytes = Long.parseLong(progress.replace("/100000", ""));
            assertTrue(calls.toString(), bytes > last && bytes <= 100000);
            last = bytes;
        }
        // last is still 0 unless the loop ran, so this requires at least one progress call.
        assertTrue(last > 0);
        awaitPings("startdownload?slot=video_download", starts + 1);
        awaitPings("finishdownload?slot=video_download", finishes + 1);
        assertInstaller(apk());

        // so does the finished notification's intent
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4000).contentIntent.send();
        ShadowLooper.idleMainLooper();
        assertInstaller(apk());

        // a second download that starts while the first runs reports to its own caller
        AdInfo other = ((AdCacheEntry) TestSupport.load("video_download").ad).adInfo;
        // A different package gives the second ad its own file name. The first file is deleted so
        // its ad downloads again instead of going straight to the installer.
        other.nativeAd.linkInfo.packageName = "com.example.other";
        assertTrue(apk().delete());
        // Both intents are handled on the same service instance one after the other, yet each
        // recorder gets only its own download's calls.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        Calls first = new Calls(), second = new Calls();
        service.onHandleIntent(clicked(ad, first));
        service.onHandleIntent(clicked(other, second));
        awaitDone(first, second);
        assertEquals("start 100000 " + PKG, first.get(0));
        assertEquals("complete 100000 " + PKG, first.get(first.size() - 1));
        assertEquals("start 100000 com.example.other", second.get(0));
        assertEquals("complete 100000 com.example.other", second.get(second.size() - 1));
    }

    @Test
    public void aSecondClickInstallsTheFileAndAnInstalledAppIsLaunched() throws Exception {
        AdInfo ad = start();
        apk().getParentFile().mkdirs();
        // An existing file, even an empty one, makes the click open the installer without starting
        // a download.
        new FileOutputStream(apk()).close();
        click(ad, null);
        assertTrue(DownloadService.pendingDownloads.isEmpty()); // no download started
        assertInstaller(apk());

        install(PKG, true);
        // Once PKG is installed with a launcher activity, a click launches the app instead of
        // installing.
        click(ad, null);
        assertEquals(PKG, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        ad.nativeAd.linkInfo.packageName = NO_LAUNCHER;
        install(NO_LAUNCHER, false);
        click(ad, null);
        // An installed package without a launcher activity leads to no started activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aFailedConnectionOrAMissingFileCallsOnFailed() throws Exception {
        AdInfo ad = start();
        // Opening and closing a ServerSocket gives a free local port with no listener, so the
        // connection fails and only "failed" is recorded.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        ad.nativeAd.linkInfo.url = "http://127.0.0.1:" + closed.getLocalPort() + "/app.apk";
        assertEquals(Arrays.asList("failed " + PKG), download(ad));
        // The failure is logged as exactly one ad_error event with code 60010.
        awaitEvents("%\"ad_error\"%\"code\":60010%", 1);

        ad.nativeAd.linkInfo.url = TestSupport.server().base() + "/files/missing.apk";
        // A file the server does not have also ends in "failed", and no installer opens.
        assertEquals(Arrays.asList("failed " + PKG), download(ad));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadReceiverInstallsOnlyFromTheAdCacheFolder() throws Exception {
        start();
        String dir = apk().getParent();
        // With dir ending in "ad_cache", the first path climbs out through "..", and the second
        // lies in the sibling "ad_cache_x", which shares the prefix. Neither opens an installer;
        // only the exact path does.
        receive(dir + "/../" + PKG + ".apk");
        receive(dir + "_x/" + PKG + ".apk");
        assertNull(shadowOf(app).getNextStartedActivity());
        receive(apk().getPath());
        assertInstaller(apk());
    }

    @Test
    public void packageAddedReportsTheClickedAdOnceAndLaunchesIt() throws Exception {
        AdInfo ad = start();
        int installs = pings("finishinstall?slot=video_download");
        // The click is what ties PKG to this ad, so the package-added broadcast can report it.
        RewardVideoAdManager.handleAdClick(app, ad, 1, null);
        install(PKG, true);
        added(PKG);
        assertEquals(PKG, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // A second broadcast for the same package starts nothing, so the launch happens once per
        // click.
        added(PKG);
        assertNull(shadowOf(app).getNextStartedActivity());

        ad.nativeAd.linkInfo.packageName = NO_LAUNCHER;
        RewardVideoAdManager.handleAdClick(app, ad, 1, null);
        install(NO_LAUNCHER, false);
        added(NO_LAUNCHER);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Both installs, with and without a launcher, are recorded: 2 ad_installed rows and 2
        // finishinstall pings.
        awaitEvents("%\"ad_installed\"%", 2);
        awaitPings("finishinstall?slot=video_download", installs + 2);
    }

    private AdInfo start() throws Exception {
        app = TestSupport.start(true);
        return ((AdCacheEntry) TestSupport.load("video_download").ad).adInfo;
    }

    private File apk() {
        return new File(new File(app.getExternalCacheDir(), "ad_cache"), PKG + ".apk");
    }

    /** Clicks the ad and runs the service it started, as the system would. */
    private void click(AdInfo ad, Calls calls) {
        Intent intent = clicked(ad, calls);
        Robolectric.buildService(DownloadService.class, intent).create().get().onHandleIntent(intent);
    }

    /** Clicks the ad; the intent it starts the service with. */
    private Intent clicked(AdInfo ad, Calls calls) {
        RewardVideoAdManager.handleAdClick(app, ad, 1, calls);
        Intent intent = shadowOf(app).getNextStartedService();
        // If the click started no service at all, getNextStartedService returns null and
        // getComponent throws, so the test fails here.
        while (intent.getComponent() == null) { // SdkInfo's OAID bind
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    /** Clicks, runs the service and waits for the download's last callback. */
    private Calls download(AdInfo ad) throws Exception {
        Calls calls = new Calls();
        click(ad, calls);
        awaitDone(calls);
        return calls;
    }

    private void awaitDone(final Calls... downloads) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean done = DownloadService.pendingDownloads.isEmpty();
                for (Calls calls : downloads) {
                    String last = calls.isEmpty() ? "" : calls.get(calls.size() - 1);
                    // A recorder with no calls reads as "", which does not match, so an unstarted
                    // download keeps the wait going.
                    done &= last.matches("(complete|failed) .*");
                }
                return done;
            }
        });
    }

    private void assertInstaller(File apk) {
        Intent installer = shadowOf(app).getNextStartedActivity();
        // Action, data and type are joined into one string, so a mismatch shows all three at once.
        assertEquals(Intent.ACTION_VIEW + " " + Uri.fromFile(apk) + " application/vnd.android.package-archive",
                installer.getAction() + " " + installer.getData() + " " + installer.getType());
    }

    private void install(String pkg, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        if (launcher) {
            // A MAIN/LAUNCHER filter on an activity of the package lets a launch intent for that
            // package resolve.
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    private void added(String pkg) {
        // The broadcast is delivered only when the main looper runs, so idling is needed before
        // any assertion.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        ShadowLooper.idleMainLooper();
    }

    /** The notification's install intent for the file, as DownloadReceiver receives it. */
    private void receive(String path) {
        // An explicit intent to DownloadReceiver with ACTION_INSTALL and the "filePath" extra.
        app.sendBroadcast(new Intent(app, DownloadService.DownloadReceiver.class).setAction(DownloadService.ACTION_INSTALL).putExtra("filePath", path));
        ShadowLooper.idleMainLooper();
    }

    /** Waits for `count` event rows like the pattern, and wants no more. */
    private void awaitEvents(final String like, final int count) throws Exception {
        // The count sits in an array so the anonymous Callable can write it. The last count read
        // is checked after the database is closed.
        final SQLiteDatabase db = new EventDbHelper(app).getReadableDatabase();
        final long[] rows = new long[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                rows[0] = DatabaseUtils.queryNumEntries(db, "log", "info like ?", new String[]{like});
                return rows[0] >= count;
            }
        });
        db.close();
        assertEquals(count, rows[0]);
    }

    /**
     * A CopyOnWriteArrayList, so the test thread can read while the download thread adds one
     * string per callback.
     */
    static class Calls extends CopyOnWriteArrayList<String> implements DownloadService.DownloadCallback {
        @Override
        public void onStart(long total, String file, String name) {
            add("start " + total + " " + file);
        }

        @Override
        public void onProgress(long bytes, long total) {
            add(bytes + "/" + total);
        }

        @Override
        public void onComplete(long total, String file, String name) {
            add("complete " + total + " " + file);
        }

        @Override
        public void onFailed(String file, String name) {
            add("failed " + file);
        }
    }
}
