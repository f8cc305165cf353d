/*
 * Turns an ad-response JSON object into a tree of serializable value objects. AdInfo.fromJson
 * reads the top-level fields and passes "admnative" to AdNative.fromJson. That method builds
 * Creative entries from "assets", a LinkInfo from "link" and the impression tracker URLs. Creative
 * parses up to four ImageSize images and its own LinkInfo, and LinkInfo hands "downloadtrackers"
 * to InstallTrackers. Every fromJson returns null for a null input, and also returns null for its
 * whole node when an exception escapes its body; parents store whatever the child returns. Missing
 * keys never fail: the org.json opt getters give empty strings, zero or the stated fallbacks, and
 * an absent array leaves its list field null.
 */
package com.pelridex.sdk.ad.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Root of the parsed tree. Only the static fromJson fills it, and it reads no other state, so each
 * call builds an independent object.
 */
public final class AdInfo implements Serializable {
    public String uuid;
    /**
     * Null when "jump_protocol" is missing or not an array. Otherwise it holds one string per
     * array element, in array order.
     */
    public List<String> jumpProtocol;
    public String adSystem;
    private String impId;
    /**
     * Null when "admnative" is missing, is not an object, or its parse threw.
     */
    public AdNative nativeAd;
    private String creativeId;
    public int action;
    public String extraInfo;
    public String source;
    /**
     * fromJson never sets tag, width, height, orientation, clickState or title, so after parsing
     * these keep their Java defaults of null or 0.
     */
    public String tag;
    public int width;
    public int height;
    public int orientation;
    public int clickState;
    public String title;

    /**
     * One image reference, read from the keys "url", "w" and "h".
     */
    public static final class ImageSize implements Serializable {
        private String url;
        private int width;
        private int height;

        public static ImageSize fromJson(final JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }
            final ImageSize img = new ImageSize();
            try {
                // Absent keys give "" for url and 0 for height and width, so a present but empty
                // object still yields a non-null ImageSize.
                img.url = jsonObject.optString("url");
                img.height = jsonObject.optInt("h");
                img.width = jsonObject.optInt("w");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return img;
        }
    }

    public static final class Creative implements Serializable {
        public int id;
        private int required;
        public String creativeType;
        public String title;
        public String data;
        private ImageSize img;
        private ImageSize img2;
        private ImageSize img3;
        private ImageSize img4;
        public String logoUrl;
        public double star;
        public int commentNum;
        public String videoUrl;
        public double duration;
        public String coverUrl;
        public double timeout;
        private LinkInfo link;
        private long expStart;
        private long expTimeout;
        private int picLocOpt;
        public String wechat;
        public String jumpPackage;
        public String jumpTitle;
        public String jumpDeeplink;
        private String ctaText;
        public int rewardClosableTime;
        public String playableUrl; // playable广告地址
        public String playableCoverUrl; // playable广告封面
        private int playableLoadingStyle;
        private String playableLoadingImg;

        /**
         * Reads one element of the "assets" array. Scalar fields fall back to fixed defaults, and
         * nested objects go to ImageSize.fromJson and LinkInfo.fromJson.
         */
        public static Creative fromJson(final JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }
            final Creative creative = new Creative();
            try {
                creative.id = jsonObject.optInt("id");
                creative.required = jsonObject.optInt("required");
                creative.creativeType = jsonObject.optString("creative_type");
                creative.title = jsonObject.optString("title");
                // The four image slots are parsed independently, so an ad with only "img" ends up
                // with img2 to img4 null.
                creative.img = ImageSize.fromJson(jsonObject.optJSONObject("img"));
                creative.img2 = ImageSize.fromJson(jsonObject.optJSONObject("img2"));
                creative.img3 = ImageSize.fromJson(jsonObject.optJSONObject("img3"));
                creative.img4 = ImageSize.fromJson(jsonObject.optJSONObject("img4"));
                creative.logoUrl = jsonObject.optString("logo_url");
                // The two-argument optDouble returns the fallback when the key is absent or not
                // numeric, so star is 0 rather than NaN for a missing rating.
                creative.star = jsonObject.optDouble("star", 0);
                creative.commentNum = jsonObject.optInt("comment_num");
                creative.videoUrl = jsonObject.optString("video_url");
                creative.duration = jsonObject.optDouble("duration", 0);
                creative.coverUrl = jsonObject.optString("cover_url");
                // Unlike the other numeric fields, timeout defaults to 10, not 0, when "timeout"
                // is absent or unparseable.
                creative.timeout = jsonObject.optDouble("timeout", 10);
                creative.data = jsonObject.optString("data");
                // This is a creative-level link, separate from AdNative.linkInfo. Either one, both
                // or neither may be present.
                creative.link = LinkInfo.fromJson(jsonObject.optJSONObject("link"));
                // exp_st and exp_timeout are read as longs with a fallback of 0.
                creative.expStart = jsonObject.optLong("exp_st", 0);
                creative.expTimeout = jsonObject.optLong("exp_timeout", 0);
                // picLocOpt is the only int field whose fallback is neither 0 nor left to the
                // one-argument default; absent input gives 2.
                creative.picLocOpt = jsonObject.optInt("pic_loc_opt", 2);
                creative.wechat = jsonObject.optString("wechat");
                creative.jumpPackage = jsonObject.optString("jump_package");
                creative.jumpTitle = jsonObject.optString("jump_title");
                creative.jumpDeeplink = jsonObject.optString("jump_deeplink");
                // The key is "ctatext", all lower case with no underscore, unlike most keys in
                // this method.
                creative.ctaText = jsonObject.optString("ctatext");
                creative.rewardClosableTime = jsonObject.optInt("reward_closable_time", 0);
                creative.playableUrl = jsonObject.optString("playable_url");
                creative.playableCoverUrl = jsonObject.optString("playable_cover_url");
                creative.playableLoadingStyle = jsonObject.optInt("playable_loading_style", 0);
                creative.playableLoadingImg = jsonObject.optString("playable_loading_img");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return creative;
        }
    }

    /**
     * Destination and tracking data for a click. Every tracker list is copied from its own JSON
     * array key.
     */
    public static final class LinkInfo implements Serializable {
        public String packageName;
        public String appName;
        public String url;
        private String deeplink;
        public int downloadType;
        public List<String> clickTrackers;
        public InstallTrackers downloadTrackers;
        private List<String> activeTrackers;
        private List<String> actionTrackers;
        private ArrayList<String> effectiveClickTrackers;
        public ArrayList<String> exitDetailTrackers;
        public ArrayList<String> jumpTrackers;
        private ArrayList<String> effectiveJumpTrackers;
        public ArrayList<String> finishPlayTrackers; // 监测-播放完成
        public ArrayList<String> errorTrackers;
        public ArrayList<String> startDrawLotteryTrackers; //开始抽奖
        public ArrayList<String> finishDrawLotteryTrackers;//完成抽奖

        public static LinkInfo fromJson(final JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }
            final LinkInfo link = new LinkInfo();
            try {
                link.packageName = jsonObject.optString("package_name");
                // When "app_name" is absent, the fallback string given here is used instead of "".
                link.appName = jsonObject.optString("app_name", "应用");
                link.url = jsonObject.optString("url");
                link.deeplink = jsonObject.optString("deeplink");
                link.downloadType = jsonObject.optInt("download_type", 0);
                // The same pattern repeats for every tracker key below. An absent or non-array key
                // leaves the field null, while an empty array gives an empty list. Callers
                // therefore see null and empty as different cases. Each element is read with
                // optString, so entries are strings in array order.
                JSONArray array = jsonObject.optJSONArray("clicktrackers");
                if (array != null) {
                    List<String> clickTrackers = new ArrayList<String>();
                    for (int i = 0; i < array.length(); i++) {
                        clickTrackers.add(array.optString(i));
                    }
                    link.clickTrackers = clickTrackers;
                }
                // Null when "downloadtrackers" is missing, so code using downloadTrackers must
                // check for null before reaching its four lists.
                link.downloadTrackers = InstallTrackers.fromJson(jsonObject.optJSONObject("downloadtrackers"));
                JSONArray array1 = jsonObject.optJSONArray("activetrackers");
                if (array1 != null) {
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < array1.length(); i++) {
                        list.add(array1.optString(i));
                    }
                    link.activeTrackers = list;
                }
                JSONArray array2 = jsonObject.optJSONArray("actiontrackers");
                if (array2 != null) {
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < array2.length(); i++) {
                        list.add(array2.optString(i));
                    }
                    link.actionTrackers = list;
                }
                // The effective click, exit detail, jump, effective jump, finish play, error and
                // lottery lists are typed as ArrayList. The click, active and action lists are
                // typed as List.
                JSONArray array3 = jsonObject.optJSONArray("effectiveclicktrackers");
                if (array3 != null) {
                    ArrayList<String> list = new ArrayList<String>();
                    for (int i = 0; i < array3.length(); i++) {
                        list.add(array3.optString(i));
                    }
                    link.effectiveClickTrackers = list;
                }
                JSONArray arrayExitDetail = jsonObject.optJSONArray("exitdetailtrackers");
                if (arrayExitDetail != null) {
                    ArrayList<String> exitDetailTrackers = new ArrayList<String>();
                    for (int i = 0; i < arrayExitDetail.length(); i++) {
                        exitDetailTrackers.add(arrayExitDetail.optString(i));
                    }
                    link.exitDetailTrackers = exitDetailTrackers;
                }
                JSONArray array4 = jsonObject.optJSONArray("jumptrackers");
                if (array4 != null) {
                    ArrayList<String> list = new ArrayList<String>();
                    for (int i = 0; i < array4.length(); i++) {
                        list.add(array4.optString(i));
                    }
                    link.jumpTrackers = list;
                }
                JSONArray array5 = jsonObject.optJSONArray("effectivejumptrackers");
                if (array5 != null) {
                    ArrayList<String> list = new ArrayList<String>();
                    for (int i = 0; i < array5.length(); i++) {
                        list.add(array5.optString(i));
                    }
                    link.effectiveJumpTrackers = list;
                }
                JSONArray array6 = jsonObject.optJSONArray("finishplaytrackers");
                if (array6 != null) {
                    ArrayList<String> list = new ArrayList<String>();
                    for (int i = 0; i < array6.length(); i++) {
                        list.add(array6.optString(i));
                    }
                    link.finishPlayTrackers = list;
                }
                JSONArray array7 = jsonObject.optJSONArray("errortrackers");
                if (array7 != null) {
                    ArrayList<String> list = new ArrayList<String>();
                    for (int i = 0; i < array7.length(); i++) {
                        list.add(array7.optString(i));
                    }
                    link.errorTrackers = list;
                }

                // These two keys lack the "trackers" suffix that the other tracker keys carry.
                JSONArray startDrawLotteryTrackersArray = jsonObject.optJSONArray("startdrawlottery");
                if (startDrawLotteryTrackersArray != null) {
                    ArrayList<String> list = new ArrayList<String>();
                    for (int i = 0; i < startDrawLotteryTrackersArray.length(); i++) {
                        list.add(startDrawLotteryTrackersArray.optString(i));
                    }
                    link.startDrawLotteryTrackers = list;
                }
                JSONArray finishDrawLotteryTrackersArray = jsonObject.optJSONArray("finishdrawlottery");
                if (finishDrawLotteryTrackersArray != null) {
                    ArrayList<String> list = new ArrayList<String>();
                    for (int i = 0; i < finishDrawLotteryTrackersArray.length(); i++) {
                        list.add(finishDrawLotteryTrackersArray.optString(i));
                    }
                    link.finishDrawLotteryTrackers = list;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return link;
        }
    }

    /**
     * Four download and install lifecycle tracker lists, each null unless its key holds an array.
     */
    public static final class InstallTrackers implements Serializable {
        public List<String> startDownloadTrackers;
        public List<String> startInstallTrackers;
        public List<String> finishInstallTrackers;
        public List<String> finishDownloadTrackers;

        public static InstallTrackers fromJson(final JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }
            final InstallTrackers trackers = new InstallTrackers();
            try {
                // The local array is reassigned for each key, and each branch builds a fresh list,
                // so no list is shared between fields.
                JSONArray array = jsonObject.optJSONArray("startdownload");
                if (array != null) {
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.optString(i));
                    }
                    trackers.startDownloadTrackers = list;
                }
                array = jsonObject.optJSONArray("startinstall");
                if (array != null) {
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.optString(i));
                    }
                    trackers.startInstallTrackers = list;
                }
                array = jsonObject.optJSONArray("finishinstall");
                if (array != null) {
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.optString(i));
                    }
                    trackers.finishInstallTrackers = list;
                }
                array = jsonObject.optJSONArray("finishdownload");
                if (array != null) {
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < array.length(); i++) {
                        list.add(array.optString(i));
                    }
                    trackers.finishDownloadTrackers = list;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return trackers;
        }
    }

    /**
     * One native ad: its creatives, a shared link and impression trackers.
     */
    public static final class AdNative implements Serializable {
        public List<Creative> creatives;
        public LinkInfo linkInfo;
        public List<String> impTrackers;
        private String adId;

        public static AdNative fromJson(final JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }
            final AdNative adNative = new AdNative();
            try {
                JSONArray array = jsonObject.optJSONArray("assets");
                if (array != null) {
                    List<Creative> list = new ArrayList<Creative>();
                    for (int i = 0; i < array.length(); i++) {
                        // Creative.fromJson gets null for any element that is not an object, so
                        // the list may contain nulls and its size always equals the array length.
                        // For example, assets [{"id":1}, 5] gives a two-element list whose second
                        // entry is null.
                        list.add(Creative.fromJson(array.optJSONObject(i)));
                    }
                    adNative.creatives = list;
                }
                // Null when "link" is absent; creatives may still carry their own links.
                adNative.linkInfo = LinkInfo.fromJson(jsonObject.optJSONObject("link"));
                // adId is "" when "ad_id" is missing.
                adNative.adId = jsonObject.optString("ad_id");
                JSONArray array2 = jsonObject.optJSONArray("imptrackers");
                if (array2 != null) {
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < array2.length(); i++) {
                        list.add(array2.optString(i));
                    }
                    adNative.impTrackers = list;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return adNative;
        }
    }

    /**
     * Entry point of the parse. source is not read from JSON; it is stored exactly as passed, null
     * included. The JSON supplies everything else.
     */
    public static AdInfo fromJson(final JSONObject jsonObject, final String source) {
        if (jsonObject == null) {
            return null;
        }
        final AdInfo ad = new AdInfo();
        try {
            ad.uuid = jsonObject.optString("uuid");
            JSONArray array = jsonObject.optJSONArray("jump_protocol");
            if (array != null) {
                List<String> jumpProtocol = new ArrayList<String>();
                for (int i = 0; i < array.length(); i++) {
                    jumpProtocol.add(array.optString(i));
                }
                ad.jumpProtocol = jumpProtocol;
            }
            // adSystem and extraInfo pass an explicit "" fallback, giving the same result as the
            // one-argument optString for an absent key.
            ad.adSystem = jsonObject.optString("ad_system", "");
            // The key "impid" fills impId, "crid" fills creativeId, and "action" defaults to 0.
            ad.impId = jsonObject.optString("impid");
            // A null nativeAd does not fail the parse, so an AdInfo can come back with no
            // creatives or links at all.
            ad.nativeAd = AdNative.fromJson(jsonObject.optJSONObject("admnative"));
            ad.creativeId = jsonObject.optString("crid");
            ad.action = jsonObject.optInt("action");
            ad.extraInfo = jsonObject.optString("extra_info", "");
            ad.source = source;
        } catch (Exception e) {
            return null;
        }
        return ad;
    }

}
