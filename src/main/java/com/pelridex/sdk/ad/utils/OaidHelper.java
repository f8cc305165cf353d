package com.pelridex.sdk.ad.utils;

import android.content.Context;
import android.provider.Settings;

public final class OaidHelper {

    /**
     * OaidServiceConnection hands over "" in place of a null id, so the callback never receives
     * null.
     */
    public interface Callback {
        void onResult(String oaid);
    }

    /**
     * The OAID some vendors' systems (e.g. Huawei) publish in Settings.Global; "" when none.
     */
    public static String fetchOaid(Context context) {
        try {
            // Both a missing key and any error give "", so callers never get null.
            String oaid = Settings.Global.getString(context.getContentResolver(), "pps_oaid");
            return oaid == null ? "" : oaid;
        } catch (Exception e) {
            return "";
        }
    }
}
