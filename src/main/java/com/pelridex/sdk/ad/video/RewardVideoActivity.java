/*
 * Plays, full screen, an ad that RewardVideoAdManager cached. onCreate takes the entry named by
 * the ad_cache_index extra, sets the orientation from the orientation extra, wires up the video,
 * texts, logo and star rating, and then fires the impression trackers. Clicks on the video or on
 * the info area go to handleAdClick, and the end of playback and playback errors each fire their
 * own tracker list. A countdown driven by WeakHandler messages reveals the close control once
 * rewardClosableTime seconds have passed.
 */
package com.pelridex.sdk.ad.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelridex.sdk.R;
import com.pelridex.sdk.ad.RewardVideoAdManager;
import com.pelridex.sdk.ad.model.AdCacheEntry;
import com.pelridex.sdk.ad.model.AdInfo;
import com.pelridex.sdk.ad.tracker.ReportEvents;
import com.pelridex.sdk.ad.utils.HttpUtil;
import com.pelridex.sdk.ad.utils.WeakHandler;
import com.pelridex.sdk.ad.widget.GifView;

import java.io.File;

/**
 * Plays a cached reward video ad full screen; the close control shows after the creative's
 * closable time.
 */
public class RewardVideoActivity extends Activity implements WeakHandler.MessageListener {

    /**
     * Carries the one-second countdown ticks, which come back through onMessage.
     */
    private final WeakHandler handler = new WeakHandler(this);
    private View closeView;
    private int remainingSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An ad can be taken only once: a second take of the same id returns null, as the tests
        // check. So a missing or already-shown id closes the activity before any view is created.
        AdCacheEntry entry = RewardVideoAdManager.takeCachedAd(getIntent().getStringExtra("ad_cache_index"));
        if (entry == null) {
            finish();
            return;
        }
        final AdInfo adInfo = entry.adInfo;
        AdInfo.Creative creative = adInfo.nativeAd.creatives.get(0);
        // An orientation of 2 means landscape. Any other value, including a missing extra (which
        // defaults to 1), means portrait.
        setRequestedOrientation(getIntent().getIntExtra("orientation", 1) == 2
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.ad_activity_reward_video);

        // The video and the info area share one listener, so both report a click the same way,
        // with the value 1 and a null last argument.
        View.OnClickListener adClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RewardVideoAdManager.handleAdClick(RewardVideoActivity.this, adInfo, 1, null);
            }
        };
        VideoView videoView = (VideoView) findViewById(R.id.ad_video);
        videoView.setOnClickListener(adClick);
        findViewById(R.id.ad_info).setOnClickListener(adClick);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ReportEvents.reportUrls(adInfo.nativeAd.linkInfo.finishPlayTrackers);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ReportEvents.reportUrls(adInfo.nativeAd.linkInfo.errorTrackers);
                // Returning true tells VideoView the error is handled. VideoView then shows no
                // error dialog and does not call the completion listener, so finishPlayTrackers do
                // not fire after an error.
                return true;
            }
        });
        // The local path comes from HttpUtil, given the ad_cache folder under getCacheDir() and
        // the creative's video URL.
        videoView.setVideoPath(HttpUtil.getCachedVideoPath(new File(getCacheDir(), "ad_cache"), creative.videoUrl));
        videoView.start();

        ((TextView) findViewById(R.id.ad_title)).setText(creative.title);
        ((TextView) findViewById(R.id.ad_desc)).setText(creative.data);
        HttpUtil.loadImage(creative.logoUrl, 0, (GifView) findViewById(R.id.ad_logo));
        ((ImageView) findViewById(R.id.ad_star)).setImageResource(RewardVideoAdManager.getAdStarResId((int) creative.star));

        closeView = findViewById(R.id.ad_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // For example, a rewardClosableTime of 3 decrements to 2, then 1, then 0 on the ticks at 0
        // s, 1 s and 2 s. The tick at 3 s sees 0 and shows the close control. A value of 0 or less
        // shows the control immediately.
        remainingSeconds = creative.rewardClosableTime;
        countDown();

        // Impression trackers fire once each time onCreate gets past the cache check.
        ReportEvents.reportUrls(adInfo.nativeAd.impTrackers);
    }

    /** Shows the close control when no seconds remain, otherwise counts one more second. */
    private void countDown() {
        if (remainingSeconds <= 0) {
            closeView.setVisibility(View.VISIBLE);
        } else {
            remainingSeconds--;
            // The message's what value is never checked; every message that reaches onMessage
            // counts as one tick.
            handler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    @Override
    public void onMessage(Message msg) {
        countDown();
    }
}
