/*
 * The example: the host app's part (initialise, load a reward video for a slot, show it on load),
 * run under Robolectric against the stand-in ad platform (stubs/AdPlatformStub.java).
 * mvn -q test -Dtest=RewardVideoExample -Dslot=video_landing
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.pelridex.sdk.WNAdConfig;
import com.pelridex.sdk.WNAdSdk;
import com.pelridex.sdk.WNAdSlot;
import com.pelridex.sdk.WNRewardVideoAd;
import com.pelridex.sdk.ad.model.AdCacheEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.AdPlatformStub;

/**
 * Runs under Robolectric, so Activity, ConnectivityManager and the main Looper work in a plain
 * JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoExample {
    /**
     * Set by whichever listener callback runs. It stays null until the SDK answers, and the
     * polling loop below uses that to decide when to stop.
     */
    private String result;

    @Test
    public void run() throws Exception {
        // The two properties below point the SDK's ad request and report URLs at this server. They
        // are set before initialize so that every request goes to the server.
        AdPlatformStub server = AdPlatformStub.start(0);
        System.setProperty("pelridex.ad.url", server.base() + "/v2/request");
        System.setProperty("pelridex.report.url", server.base() + "/sdk_report");
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the host: a Wi-Fi network as a device reports it
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // getTypeName() reads this field, and newInstance takes no type name, so the field is set
        // here by reflection.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Makes this network the one ConnectivityManager reports as active to any caller in the
        // app.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);

        // the host app's part
        WNAdSdk.initialize(new WNAdConfig.Builder().setContext(RuntimeEnvironment.getApplication())
                .setAppId("example-app").setChannel("example").build());
        WNAdSlot slot = new WNAdSlot.Builder().setSlotId(System.getProperty("slot", "video_landing")).build();
        WNAdSdk.getAdManager().loadRewardVideoAd(slot, new WNRewardVideoAd.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                result = "onError " + code + " : " + message;
            }

            @Override
            public void onLoad(WNRewardVideoAd ad) {
                // Reads the entry's id and first creative title for the printed result.
                // showRewardVideoAd then asks the host activity to start the SDK's player.
                AdCacheEntry entry = (AdCacheEntry) ad;
                result = "onLoad " + entry.getId() + " \"" + entry.adInfo.nativeAd.creatives.get(0).title + "\"";
                ad.showRewardVideoAd(activity);
            }
        });

        // Polls for up to 10 seconds. Each pass runs the main looper's pending tasks, in case
        // callbacks are delivered there, then sleeps 10 ms so background threads can progress. The
        // loop stops as soon as either callback sets result.
        for (long end = System.currentTimeMillis() + 10000; result == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println(result);
        // Robolectric records startActivity calls instead of launching them. This returns the
        // started intent, or null when onError ran and nothing was started.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        if (shown != null) {
            System.out.println("shown: " + shown.getComponent().getClassName() + " " + shown.getExtras());
            // the host (Robolectric) opens the activity the SDK started
            Robolectric.buildActivity(Class.forName(shown.getComponent().getClassName()).asSubclass(Activity.class), shown).setup();
        }
        // Gives the SDK's background pings and uploads a second to reach the server before the
        // server's counts are printed and the server stops.
        Thread.sleep(1000);
        System.out.println("server saw pings: " + server.pings());
        System.out.println("server saw uploads: " + server.uploads());
        server.stop();
    }
}
