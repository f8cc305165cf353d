package com.pelridex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.pelridex.sdk.ad.tracker.ReportHandler;

import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.AdPlatformStub;

/** Shared by the tests: the stand-in ad platform, a fresh start of the SDK, waiting on its threads. */
public final class TestSupport {
    /**
     * Started once per JVM and never replaced, because the system properties below point every
     * later SDK start at its base URL.
     */
    private static AdPlatformStub server;

    /** The stand-in ad platform, started once per test JVM, with the SDK pointed at it. */
    public static synchronized AdPlatformStub server() throws Exception {
        if (server == null) {
            server = AdPlatformStub.start(0);
            System.setProperty("pelridex.ad.url", server.base() + "/v2/request");
            System.setProperty("pelridex.report.url", server.base() + "/sdk_report");
        }
        return server;
    }

    /** A new start of the app's process: the SDK's static state is reset, then initialised with this test's Application. */
    public static Application start(boolean online) throws Exception {
        reset();
        // The network state is set before initialize, so anything the SDK checks during its start
        // sees it.
        online(RuntimeEnvironment.getApplication(), online);
        WNAdSdk.initialize(config().build());
        return RuntimeEnvironment.getApplication();
    }

    /** The SDK's static state as in a new process, before any initialise. */
    public static void reset() throws Exception {
        // The server comes first so that the URL properties are set before any SDK start reads
        // them.
        server();
        // Clearing these fields lets initialize run again with this test's Application. Otherwise
        // an earlier test's instance and flag would carry over. The names must match WNAdSdk's
        // fields.
        ReflectionHelpers.setStaticField(WNAdSdk.class, "instance", null);
        ReflectionHelpers.setStaticField(WNAdSdk.class, "sInit", false);
        ((List<?>) ReflectionHelpers.getStaticField(ReportHandler.class, "loggers")).clear();
    }

    /** The app's settings: its Application, app id and channel. */
    public static WNAdConfig.Builder config() {
        return new WNAdConfig.Builder().setContext(RuntimeEnvironment.getApplication()).setAppId("test-app").setChannel("test");
    }

    /** A Wi-Fi network as a device reports it, or none. */
    public static void online(Context context, boolean online) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so it is set directly for getTypeName() to report
        // "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // A null active network is how "offline" is shown to the SDK.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online ? wifi : null);
    }

    /** Loads a reward video for the slot and waits for the listener. */
    public static Loaded load(WNAdSlot slot) throws Exception {
        final Loaded loaded = new Loaded();
        WNAdSdk.getAdManager().loadRewardVideoAd(slot, loaded);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded.done;
            }
        });
        return loaded;
    }

    public static Loaded load(String slotId) throws Exception {
        return load(new WNAdSlot.Builder().setSlotId(slotId).build());
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms. A condition that already holds returns at once without idling. Each
        // round runs what was posted to the main looper, such as listener calls, while background
        // threads move on during the sleep.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the server has seen `count` pings whose path and query contain `part`. */
    public static void awaitPings(final String part, final int count) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return pings(part) >= count;
            }
        });
    }

    /**
     * Counts every ping the server has had since it started, across all tests. Callers compare
     * against a count taken first.
     */
    public static int pings(String part) throws Exception {
        int n = 0;
        for (String ping : server().pings()) {
            n += ping.contains(part) ? 1 : 0;
        }
        return n;
    }

    public static class Loaded implements WNRewardVideoAd.RewardVideoAdListener {
        /**
         * Read by the poll in await, so a set from any thread is seen.
         */
        public volatile boolean done;
        public WNRewardVideoAd ad;
        public int code;
        public String message;

        @Override
        public void onError(int code, String message) {
            this.code = code;
            this.message = message;
            // Set after code and message, so a poll that sees done also sees both fields.
            done = true;
        }

        @Override
        public void onLoad(WNRewardVideoAd ad) {
            this.ad = ad;
            done = true;
        }
    }
}
