/*
 * Builds the parameter maps for the SDK's named events (slot_error, ad_error and sdk_init) and
 * hands them to ReportHandler, which passes them on to the registered loggers. reportUrls works
 * differently: it sends tracker URLs directly through HttpUtil, using the user agent from SdkInfo.
 */
package com.pelridex.sdk.ad.tracker;

import com.pelridex.sdk.ad.SdkInfo;
import com.pelridex.sdk.ad.model.AdInfo;
import com.pelridex.sdk.ad.utils.HttpUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's common events and tracker pings.
 */
public class ReportEvents {

    /**
     * The ad's own params; callers add their keys to the returned map.
     */
    public static Map<String, Object> buildAdParams(AdInfo ad) {
        // The slot_id key takes the ad's source field. A HashMap accepts null values, so an ad
        // without extraInfo still puts adx_info into the map, with a null value.
        Map<String, Object> params = new HashMap<>();
        params.put("slot_id", ad.source);
        params.put("uuid", ad.uuid);
        params.put("adx_info", ad.extraInfo);
        return params;
    }

    public static void reportSlotError(String slotId, int code, String msg) {
        Map<String, Object> params = new HashMap<>();
        params.put("slot_id", slotId);
        params.put("code", code);
        params.put("msg", msg);
        ReportHandler.onEvent("slot_error", params);
    }

    public static void reportAdError(AdInfo ad, int code, String msg) {
        // Adds the error code and message on top of the ad's own keys, so each ad_error carries
        // the slot, the uuid and the adx info.
        Map<String, Object> params = buildAdParams(ad);
        params.put("code", code);
        params.put("msg", msg);
        ReportHandler.onEvent("ad_error", params);
    }

    public static void reportSdkInit(int result, long costMillis, String fail) {
        Map<String, Object> params = new HashMap<>();
        params.put("result", result);
        params.put("cost", costMillis);
        params.put("fail", fail);
        ReportHandler.onEvent("sdk_init", params);
    }

    public static void reportUrls(List<String> urls) {
        // A null list, such as an ad with no trackers of this kind, sends nothing. Otherwise each
        // URL is passed to pingUrl once, in list order.
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            HttpUtil.pingUrl(url, SdkInfo.getInstance().getUserAgent());
        }
    }
}
