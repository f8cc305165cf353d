/*
 * Drives the reward video flow. show() loads a slot's ad through TestSupport, waits until its
 * video is cached, lets the cache entry start RewardVideoActivity and returns that intent, and
 * each test builds the activity from it. The first test checks the views filled from the first
 * creative and the pings for impression, finished play and clicks. The second checks the fallback
 * to the video URL, the timed close control and that an entry opens only once. TestSupport.start
 * must run before show(), and show() sets the fields that cachedVideo() reads.
 */
package com.pelridex.sdk.ad.video;

import static com.pelridex.sdk.TestSupport.awaitPings;
import static com.pelridex.sdk.TestSupport.pings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelridex.sdk.R;
import com.pelridex.sdk.TestSupport;
import com.pelridex.sdk.ad.model.AdCacheEntry;
import com.pelridex.sdk.ad.model.AdInfo;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoActivityTest {

    /**
     * Both are set by show(), so cachedVideo() can only be called after it.
     */
    private Activity host;
    private AdInfo.Creative creative;

    /** Loads the slot's ad from the stand-in server and shows it as the app does; the intent that opens the activity. */
    private Intent show(String slotId) throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        AdCacheEntry entry = (AdCacheEntry) TestSupport.load(slotId).ad;
        creative = entry.adInfo.nativeAd.creatives.get(0);
        // Waiting for the cached file before showing makes the activity play the local copy, as
        // the first test asserts.
        final File video = cachedVideo();
        TestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return video.exists();
            }
        });
        entry.showRewardVideoAd(host);
        // Robolectric only records the start, so the intent is taken from the host's shadow and
        // the test builds the activity from it.
        return shadowOf(host).getNextStartedActivity();
    }

    private File cachedVideo() {
        String url = creative.videoUrl;
        // The cache name is the URL's hashCode followed by its extension from the last dot; e.g. a
        // URL ending in video.mp4 with hash -12345 gives ad_cache/-12345.mp4, and a URL without a
        // dot makes substring(-1) throw.
        return new File(new File(host.getCacheDir(), "ad_cache"), url.hashCode() + url.substring(url.lastIndexOf(".")));
    }

    @Test
    public void showsPlaysAndCompletesTheVideo() throws Exception {
        TestSupport.start(true);
        Activity activity = Robolectric.buildActivity(RewardVideoActivity.class, show("video_landing")).setup().get();

        VideoView video = (VideoView) activity.findViewById(R.id.ad_video);
        assertEquals(cachedVideo().getAbsolutePath(), shadowOf(video).getVideoPath());
        assertEquals(creative.title, ((TextView) activity.findViewById(R.id.ad_title)).getText().toString());
        assertEquals(creative.data, ((TextView) activity.findViewById(R.id.ad_desc)).getText().toString());
        ImageView star = (ImageView) activity.findViewById(R.id.ad_star);
        // The rating image is checked by the resource it was created from, not by its pixels.
        assertEquals(R.mipmap.ad_star_4, shadowOf(star.getDrawable()).getCreatedFromResId());
        final ImageView logo = (ImageView) activity.findViewById(R.id.ad_logo);
        // The logo is set some time after the activity is built, so the test polls for a drawable
        // before checking that it is 64 pixels wide.
        TestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return logo.getDrawable() != null;
            }
        });
        assertEquals(64, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());

        // The impression ping follows showing, but finishplay comes only from the completion
        // listener; calling it with a null player is enough, and it must not send a second
        // impression.
        awaitPings("/track/imp?slot=video_landing", 1);
        assertEquals(0, pings("/track/finishplay?slot=video_landing"));
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        awaitPings("/track/finishplay?slot=video_landing", 1);
        assertEquals(1, pings("/track/imp?slot=video_landing"));

        // Clicks on the video and on the info area both report pos=1; the trailing & keeps a
        // longer value such as 10 from matching, and the count of 2 shows that each click sent its
        // own ping.
        video.performClick();
        awaitPings("/track/click?slot=video_landing&pos=1&", 1);
        activity.findViewById(R.id.ad_info).performClick();
        awaitPings("/track/click?slot=video_landing&pos=1&", 2);
    }

    @Test
    public void closeControlAndEntriesThatCannotBeShown() throws Exception {
        TestSupport.start(true);
        Intent intent = show("video_download");
        // delete() returning true also proves show() had cached the file, so the choice of source
        // is made when the activity starts.
        assertTrue(cachedVideo().delete()); // the download has not finished: the URL plays
        Activity activity = Robolectric.buildActivity(RewardVideoActivity.class, intent).setup().get();
        assertEquals(creative.videoUrl, shadowOf((VideoView) activity.findViewById(R.id.ad_video)).getVideoPath());

        View close = activity.findViewById(R.id.ad_close);
        // With a closable time of 5 seconds, idling the main looper 4 seconds leaves the control
        // GONE and one more second makes it visible.
        assertEquals(5, creative.rewardClosableTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, close.getVisibility());
        assertFalse(activity.isFinishing());
        // Clicking close finishes the activity itself.
        close.performClick();
        assertTrue(activity.isFinishing());

        // the entry was taken by the first open; an index never cached has no entry either
        assertTrue(Robolectric.buildActivity(RewardVideoActivity.class, intent).setup().get().isFinishing());
        // The ad_cache_index extra names the cache entry to show, so a key that was never cached
        // finishes the activity at once.
        intent.putExtra("ad_cache_index", "no-such-ad");
        assertTrue(Robolectric.buildActivity(RewardVideoActivity.class, intent).setup().get().isFinishing());
    }
}
