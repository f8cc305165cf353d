/*
 * Exposes one shared WNAdManager. Its reward video loads go straight to RewardVideoAdManager's
 * static loader, and getManager returns that same instance on every call.
 */
package com.pelridex.sdk.ad;

import com.pelridex.sdk.WNAdManager;
import com.pelridex.sdk.WNAdSlot;
import com.pelridex.sdk.WNRewardVideoAd;

public class AdManagerProvider {
    private static final WNAdManager manager = new WNAdManager() {
        @Override
        public void loadRewardVideoAd(WNAdSlot adSlot, WNRewardVideoAd.RewardVideoAdListener listener) {
            RewardVideoAdManager.loadRewardVideo(adSlot, listener);
        }
    };

    public static WNAdManager getManager() {
        return manager;
    }
}
