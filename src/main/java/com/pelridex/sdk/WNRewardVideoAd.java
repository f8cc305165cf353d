/*
 * Declares a loaded reward video ad that can be shown, and the listener that receives a load's
 * outcome.
 */
package com.pelridex.sdk;

import android.app.Activity;

/**
 * A loaded reward video ad.
 */
public interface WNRewardVideoAd {
    void showRewardVideoAd(Activity activity);

    interface RewardVideoAdListener {
        void onError(int code, String message);

        void onLoad(WNRewardVideoAd ad);
    }
}
