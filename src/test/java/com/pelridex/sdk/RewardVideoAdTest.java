/*
 * Robolectric tests of the reward video path through the public SDK. TestSupport sets up the SDK
 * and its local server, and its load helpers return either the ad or the error code and message.
 * The tests cover a successful load and show, the error codes for bad input and for server
 * failures, caching through the content provider in multi-process mode, and an initialise without
 * a context that leaves a later initialise free to succeed.
 */
package com.pelridex.sdk;

import static com.pelridex.sdk.TestSupport.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelridex.sdk.ad.RewardVideoAdManager;
import com.pelridex.sdk.ad.model.AdCacheEntry;
import com.pelridex.sdk.ad.video.RewardVideoActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Robolectric runner supplies the Activity, Intent and shadow support these tests rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoAdTest {

    @Test
    public void loadsAVideoAdAndShowsIt() throws Exception {
        TestSupport.start(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The orientation 2 set on the slot must reach the started intent's orientation extra.
        TestSupport.Loaded loaded = load(new WNAdSlot.Builder().setSlotId("video_landing").setOrientation(2).build());
        assertNotNull(loaded.message, loaded.ad);

        // Showing only records the intent it starts; Robolectric does not create
        // RewardVideoActivity here, so the ad stays in the cache.
        loaded.ad.showRewardVideoAd(activity);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(RewardVideoActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(((AdCacheEntry) loaded.ad).getId(), shown.getStringExtra("ad_cache_index"));
        assertEquals(2, shown.getIntExtra("orientation", 0));
        // assertSame proves the cache returns the very object onLoad handed out, keyed by its id.
        assertSame(loaded.ad, RewardVideoAdManager.takeCachedAd(shown.getStringExtra("ad_cache_index")));
    }

    @Test
    public void loadErrors() throws Exception {
        TestSupport.start(true);
        // The codes this test fixes are 60001 for a null slot, 60008 for the banner_image slot and
        // for a reply with no bid, 40004 for an unknown slot (whose message names the slot), and
        // 60007 when the server cannot be reached or never answers.
        assertEquals(60001, load((WNAdSlot) null).code);
        assertEquals(60008, load("banner_image").code);
        TestSupport.Loaded unknown = load("no_such_slot");
        assertEquals(40004, unknown.code);
        assertTrue(unknown.message, unknown.message.contains("no_such_slot"));

        // code 0 without a bid is a request without fill
        HttpServer noBid = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same 200 reply, so the request path does not matter.
        noBid.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "{\"code\":0,\"msg\":\"ok\"}".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        noBid.start();
        // The port is read back after start, because port 0 asked the system to pick a free one.
        String url = "http://127.0.0.1:" + noBid.getAddress().getPort() + "/v2/request";
        System.setProperty("pelridex.ad.url", url);
        try {
            assertEquals(60008, load("video_landing").code);
            noBid.stop(0);
            // After stop(0) nothing listens on that port any more, so the connection is refused.
            assertEquals(60007, load("video_landing").code); // the server is down
            // A socket that is bound but never calls accept() takes the connection without sending
            // any reply. The 60007 assertion therefore checks that load gives up rather than
            // waiting forever.
            ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            System.setProperty("pelridex.ad.url", "http://127.0.0.1:" + silent.getLocalPort() + "/v2/request");
            assertEquals(60007, load("video_landing").code); // nor one that never answers
            silent.close();
        } finally {
            // Restores the shared server's URL even when an assertion fails, so later tests in the
            // same JVM send their requests to the right place.
            System.setProperty("pelridex.ad.url", TestSupport.server().base() + "/v2/request");
        }
    }

    @Test
    public void multiProcessCachesTheAdThroughTheProvider() throws Exception {
        // Resets and initialises by hand instead of calling start(), so that the config can carry
        // setMultiProcess(true).
        TestSupport.reset();
        TestSupport.online(RuntimeEnvironment.getApplication(), true);
        WNAdSdk.initialize(TestSupport.config().setMultiProcess(true).build());
        String id = ((AdCacheEntry) load("video_landing").ad).getId();

        AdCacheEntry taken = RewardVideoAdManager.takeCachedAd(id);
        assertEquals(id, taken.getId());
        // Taking an ad removes its entry, so a second take of the same id returns null.
        assertNull(RewardVideoAdManager.takeCachedAd(id));
    }

    @Test
    public void initialiseWithoutContextLeavesALaterInitialiseFree() throws Exception {
        TestSupport.reset();
        // A config without a context must leave getContext() null. The following assertSame shows
        // that the second, full config then takes effect.
        WNAdSdk.initialize(new WNAdConfig.Builder().setAppId("test-app").build());
        assertNull(WNAdSdk.getContext());
        WNAdSdk.initialize(TestSupport.config().build());
        assertSame(RuntimeEnvironment.getApplication(), WNAdSdk.getContext());
    }
}
