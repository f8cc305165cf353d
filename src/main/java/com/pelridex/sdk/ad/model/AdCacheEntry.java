package com.pelridex.sdk.ad.model;

import android.app.Activity;

import com.pelridex.sdk.WNRewardVideoAd;
import com.pelridex.sdk.ad.RewardVideoAdManager;

import java.io.Serializable;

/**
 * A loaded ad as cached by RewardVideoAdManager, keyed by the ad's uuid.
 */
public class AdCacheEntry implements WNRewardVideoAd, Serializable {
    /**
     * Must be set before getId or showRewardVideoAd, because both read it.
     */
    public AdInfo adInfo;

    public String getId() {
        return adInfo.uuid;
    }

    @Override
    public void showRewardVideoAd(Activity activity) {
        // Only the id is passed on, and the activity takes the entry back out of
        // RewardVideoAdManager's cache.
        RewardVideoAdManager.startRewardVideo(activity, adInfo.orientation, getId());
    }
}
