package com.pelridex.sdk;

/**
 * Loads ads; returned by WNAdSdk.getAdManager().
 */
public interface WNAdManager {
    /**
     * The outcome comes back to listener through onError or onLoad.
     */
    void loadRewardVideoAd(WNAdSlot adSlot, WNRewardVideoAd.RewardVideoAdListener listener);
}
