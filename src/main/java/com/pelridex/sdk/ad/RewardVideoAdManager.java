/*
 * Loads one reward video ad per request, keeps it until it is shown, and handles clicks on it.
 * loadRewardVideo asks HttpUtil for an ad and keeps only the first bid, and only if it is a video
 * creative. It caches the ad in the static map here, or through the content provider when the SDK
 * runs in several processes, reports fill or error, and starts a video prefetch. handleAdClick
 * pings the click trackers, then opens a web page, starts a download, or copies text and shows an
 * open-app dialog, depending on the ad's action. A download click stores the ad in
 * pendingInstallAds, which launchInstalledApp later reads. Static state is shared across calls:
 * the ad cache, pending installs, and the last clicked ad.
 */
package com.pelridex.sdk.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import com.pelridex.sdk.R;
import com.pelridex.sdk.WNAdSdk;
import com.pelridex.sdk.WNAdSlot;
import com.pelridex.sdk.WNRewardVideoAd;
import com.pelridex.sdk.ad.component.DownloadService;
import com.pelridex.sdk.ad.component.WNContentProvider;
import com.pelridex.sdk.ad.model.AdCacheEntry;
import com.pelridex.sdk.ad.model.AdInfo;
import com.pelridex.sdk.ad.tracker.ReportEvents;
import com.pelridex.sdk.ad.tracker.ReportHandler;
import com.pelridex.sdk.ad.utils.HttpUtil;
import com.pelridex.sdk.ad.video.RewardVideoActivity;
import com.pelridex.sdk.ad.web.X5WebViewActivity;
import com.pelridex.sdk.ad.widget.CancelClickListener;
import com.pelridex.sdk.ad.widget.ConfirmDialog;
import com.pelridex.sdk.ad.widget.OpenAppClickListener;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RewardVideoAdManager {
  /**
   * Created by the first cacheAd call and null until then, so takeCachedAd has to check for null.
   */
  private static Map<String, AdCacheEntry> adCache;
  /**
   * Keyed by package name. An action-5 click adds an entry and launchInstalledApp removes it, so
   * each recorded install is reported and launched at most once.
   */
  private static Map<String, AdInfo> pendingInstallAds = new ConcurrentHashMap<String, AdInfo>();

  /**
   * Holds the last ad clicked with clickType 2 or action 1, until clearClickedAd resets it.
   */
  private static AdInfo clickedAd;

  /**
   * A null slot is reported to the listener at once with 60001 and nothing is sent. Otherwise an
   * ad_slot event with scene "3" is logged, and the result arrives later through the listener from
   * the HttpUtil callback.
   */
  public static void loadRewardVideo(WNAdSlot adSlot, WNRewardVideoAd.RewardVideoAdListener listener){
    if( adSlot == null ){
      listener.onError(60001, "激励视频广告配置错误");
      return;
    }
    if( adSlot != null ){
      HashMap map = new HashMap();
      map.put("slot_id", adSlot.getSlotId());
      map.put("scene", "3");

      ReportHandler.onEvent("ad_slot", map);
    }
    HttpUtil.requestAd(adSlot.getSlotId(), new HttpUtil.RequestListener(){
      @Override
      public final void onFailed( int code, String message ){
        // A transport failure becomes error 60007. String.valueOf turns a null message into the
        // text "null" in the report.
        ReportEvents.reportSlotError(adSlot.getSlotId(), 60007, "reward video request error: ".concat(String.valueOf(message)));
        if( listener != null ){
          listener.onError(60007,message);
        }
      }

      @Override
      public final void onSucceed( String response ){
        // If the body is not valid JSON, code stays -1, so the request is reported as error -1 with
        // an empty message.
        int code = -1;
        String msg = "";
        JSONArray jsonArray = null;
        try{
          JSONObject jsonObject = new JSONObject(response);
          // optInt returns 0 when "code" is absent, so a body like {"bid":[{...}]} with no code
          // counts as success.
          code = jsonObject.optInt("code");
          msg = jsonObject.optString("msg");
          jsonArray = jsonObject.optJSONArray("bid");
        }catch( JSONException e ){
          e.printStackTrace();
        }
        // A code of 0 with a missing or empty "bid" array is a request without fill, like 60008.
        if( (code == 0) && (jsonArray == null || jsonArray.length() == 0) ){
          code = 60008;
          msg = "激励视频请求合法，广告暂时无填充";
        }
        if( (code == 0) && (jsonArray != null) && (jsonArray.length() > 0) ){
          // Only the first bid is used. fromJson may return null, and isValidAd then rejects it as
          // no fill.
          AdInfo adInfo = AdInfo.fromJson(jsonArray.optJSONObject(0),adSlot.getSlotId());
          if( adInfo != null ){
            adInfo.orientation = adSlot.getOrientation();
          }
          // Only video creatives (type 7) with a video url can be shown as reward video
          if( !isValidAd(adInfo) || Integer.parseInt(adInfo.nativeAd.creatives.get(0).creativeType) != 7 || TextUtils.isEmpty(adInfo.nativeAd.creatives.get(0).videoUrl) ){
            code = 60008;
            msg = "激励视频请求合法，广告暂时无填充";
          }else{
            // The entry's getId() is the key used by cacheAd, and the key that takeCachedAd
            // expects later.
            AdCacheEntry adCacheEntry = new AdCacheEntry();
            adCacheEntry.adInfo = adInfo;
            if( WNAdSdk.supportMultiProcess() && WNAdSdk.getContext() != null ){
              // Cache through the content provider so the ad is reachable from other processes
              Bundle bundle = new Bundle();
              bundle.putSerializable("ad",adCacheEntry);
              Context context = WNAdSdk.getContext();
              WNContentProvider.call(context.getContentResolver(),Uri.parse(String.format("content://%1$s.WNContentProvider",context.getPackageName())),"method_cache_reward_video_ad",null,bundle);
            }
            else{
              RewardVideoAdManager.cacheAd(adCacheEntry);
            }
            // The fill event is logged before onLoad, and onLoad is called before the video
            // prefetch is requested.
            ReportHandler.onEvent("ad_fill",ReportEvents.buildAdParams(adInfo));
            if( listener != null ){
              listener.onLoad(adCacheEntry);
            }
            if( WNAdSdk.getContext() != null ){
              // The prefetch target is the app cache directory plus a separator plus "ad_cache".
              StringBuilder cachePath = new StringBuilder();
              Context context = WNAdSdk.getContext();
              cachePath.append(context.getCacheDir().getPath());
              cachePath.append(File.separator);
              cachePath.append("ad_cache");
              HttpUtil.cacheVideo(adInfo.nativeAd.creatives.get(0).videoUrl, new File(cachePath.toString()));
            }
          }
        }
        // Every non-zero code lands here, including -1 from a parse failure and 60008 for no fill.
        // The success path leaves code at 0, so it reports no error.
        if( code != 0 ){
          ReportEvents.reportSlotError(adSlot.getSlotId(), code, msg);
          if( listener != null ){
            listener.onError(code,msg);
          }
        }
      }
    });
  }

  /**
   * Passes the cache index and orientation as extras. The caller's activity starts the player, so
   * no new-task flag is set.
   */
  public static void startRewardVideo( Activity activity, int orientation, String cacheIndex ){
    Intent intent = new Intent(activity, RewardVideoActivity.class);
    intent.putExtra("ad_cache_index",cacheIndex);
    intent.putExtra("orientation",orientation);
    activity.startActivity(intent);
  }

  /**
   * A null entry is ignored, and an entry with an existing id replaces the earlier one.
   */
  public static void cacheAd( AdCacheEntry entry ){
    if( adCache == null )
      adCache = new ConcurrentHashMap();

    if( entry != null ){
      adCache.put(entry.getId(),entry);
    }
  }

  /**
   * A one-shot lookup: the entry is removed, so a second call with the same index returns null.
   * The result is also null before any ad is cached.
   */
  public static AdCacheEntry takeCachedAd( String cacheIndex ){
    AdCacheEntry result;
    if( adCache != null )
      result = adCache.remove(cacheIndex);
    else
      result = null;
    return result;
  }

  /**
   * Callers index creatives.get(0) right after this check, which is why it requires a non-empty
   * creatives list along with non-null nativeAd and linkInfo.
   */
  public static boolean isValidAd( AdInfo adInfo ){
    boolean b;
    if( adInfo != null && adInfo.nativeAd != null && adInfo.nativeAd.linkInfo != null && adInfo.nativeAd.creatives != null && adInfo.nativeAd.creatives.size() != 0 )
      b = true;
    else
      b = false;
    return b;
  }

  /**
   * Acts only on packages recorded by an action-5 click. The install trackers and the ad_installed
   * event fire only when downloadTrackers is set, but the app is launched either way.
   */
  public static void launchInstalledApp( Context context, String packageName ){
    if( pendingInstallAds != null && pendingInstallAds.size() > 0 ){
      AdInfo adInfo = pendingInstallAds.remove(packageName);
      if( adInfo != null ){
        if( adInfo.nativeAd != null && adInfo.nativeAd.linkInfo != null && adInfo.nativeAd.linkInfo.downloadTrackers != null ){
          ReportEvents.reportUrls(adInfo.nativeAd.linkInfo.downloadTrackers.finishInstallTrackers);

          ReportHandler.onEvent("ad_installed",ReportEvents.buildAdParams(adInfo));
        }
        // getLaunchIntentForPackage returns null for a package with no launcher activity: no launch.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if( launchIntent != null ){
          // needed to start an activity from a non-activity context
          launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(launchIntent);
        }
      }
    }
  }

  /**
   * Maps a rating of 1 to 5 to the matching star drawable; for example 3 gives ad_star_3. Any
   * other value, such as 0, 6 or a negative number, gives ad_star_0.
   */
  public static int getAdStarResId( int paramInt ){
    switch( paramInt ){
      case 1:
        paramInt = R.mipmap.ad_star_1;
        break;
      case 2:
        paramInt = R.mipmap.ad_star_2;
        break;
      case 3:
        paramInt = R.mipmap.ad_star_3;
        break;
      case 4:
        paramInt = R.mipmap.ad_star_4;
        break;
      case 5:
        paramInt = R.mipmap.ad_star_5;
        break;
      default:
        paramInt = R.mipmap.ad_star_0;
    }
    return paramInt;
  }

  public static void handleAdClick( Context context, AdInfo adInfo, int clickType, final DownloadService.DownloadCallback downloadCallback ){
    AdInfo.LinkInfo linkInfo = adInfo.nativeAd.linkInfo;
    String packageName = adInfo.nativeAd.linkInfo.packageName;
    int action = adInfo.action;
    if( adInfo != null && adInfo.nativeAd != null && adInfo.nativeAd.linkInfo != null ){
      List<String> clickTrackers = adInfo.nativeAd.linkInfo.clickTrackers;
      if( clickTrackers != null && clickTrackers.size() != 0 ){
        Iterator<String> iterator = clickTrackers.iterator();
        while( iterator.hasNext() ){
          // The __POS__ placeholder carries the click type; for example a tracker "t?p=__POS__"
          // with clickType 2 is pinged as "t?p=2".
          String url = iterator.next().replace("__POS__",String.valueOf(clickType));
          HttpUtil.pingUrl(url, SdkInfo.getInstance().getUserAgent());
        }
      }
    }
    // The ad_click event adds click_type and click_state to the standard ad parameters.
    Map map = ReportEvents.buildAdParams(adInfo);
    map.put("click_type", String.valueOf(clickType));
    map.put("click_state", String.valueOf(adInfo.clickState));
    ReportHandler.onEvent("ad_click", map);
    // A clickType of 2 only records the ad as clicked and navigates nowhere, whatever the action
    // is.
    if( clickType == 2 )
      clickedAd = adInfo;
    else if( action == 1 ){
      clickedAd = adInfo;
      Intent intent = new Intent(context, X5WebViewActivity.class);
      intent.putExtra("url", linkInfo.url);
      intent.putExtra("from", "adx");
      // If the creatives are missing or empty, the exception is swallowed and the remaining extras
      // are still added, so the page opens without title or description.
      try{
        intent.putExtra("slot_id", String.valueOf(adInfo.source));
        intent.putExtra("adx_id", String.valueOf(adInfo.nativeAd.creatives.get(0).id));
        intent.putExtra("title", adInfo.nativeAd.creatives.get(0).title);
        intent.putExtra("description", adInfo.nativeAd.creatives.get(0).data);
      }
      catch( Exception e ){
      }

      intent.putExtra("schemeSupport", true);
      intent.putExtra("downloadTag", 1);
      intent.putExtra("packageName", packageName);
      // The context may not be an activity, so the web page starts in a new task.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
    else if( action == 5 ){
      // The package is recorded before the download starts so that a later install can be matched
      // to this ad.
      if( !TextUtils.isEmpty(packageName) && adInfo != null ){
        if( pendingInstallAds == null )
          pendingInstallAds = new ConcurrentHashMap<String, AdInfo>();

        pendingInstallAds.put(packageName, adInfo);
      }
      // Download type 0 starts the download service at once. Any other type asks for confirmation
      // first, and cancelling does nothing.
      if( linkInfo.downloadType == 0 ){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("ad", adInfo);
        // The result receiver posts to the main looper, so downloadCallback runs on the UI thread.
        intent.putExtra("receiver",new DownloadService.DownloadResultReceiver(new Handler(Looper.getMainLooper()), downloadCallback));
        context.startService(intent);
      }
      else{
        ConfirmDialog.show(context, context.getString(R.string.ad_downlaod_hint), context.getString(R.string.ad_cancel),context.getString(R.string.ad_ok),new ConfirmDialog.ConfirmListener(){
          @Override
          public final void onCancel(){
          }

          @Override
          public final void onConfirm(){
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("ad", adInfo);
            intent.putExtra("receiver",new DownloadService.DownloadResultReceiver(new Handler(Looper.getMainLooper()), downloadCallback));
            context.startService(intent);
          }
        });
      }
    }
    else if( action == 9 || action == 10 || action == 11 || action == 12 ){
      // Actions 9 to 12 copy the creative's wechat field to the clipboard. A failure here is only
      // logged, and the dialog is still shown.
      try{
        ClipboardManager clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("", adInfo.nativeAd.creatives.get(0).wechat);
        clipboardManager.setPrimaryClip(clipData);
      }
      catch( Exception e ){
        e.printStackTrace();
      }
      if( isValidAd(adInfo) ){
        Dialog dialog = new Dialog(context, R.style.ad_base_dialog);
        dialog.setContentView(R.layout.ad_dialog_open_app);

        TextView number_copied_hint = dialog.findViewById(R.id.number_copied_hint);

        TextView btn_left = dialog.findViewById(R.id.btn_left);
        TextView btn_right = dialog.findViewById(R.id.btn_right);
        number_copied_hint.setText(adInfo.nativeAd.creatives.get(0).jumpTitle);
        String jumpPackage = adInfo.nativeAd.creatives.get(0).jumpPackage;
        String jumpDeeplink = adInfo.nativeAd.creatives.get(0).jumpDeeplink;

        int notInstalledResId;

        // Action 10 and action 11 each get their own button background and not-installed message.
        // Actions 9 and 12 share the default branch.
        if( action == 10 ){
          btn_right.setBackgroundResource(R.drawable.ad_btn_open_alipay_select_bg);
          notInstalledResId = R.string.ad_video_alipay_not_installed;
        }
        else if( action == 11 ){
          btn_right.setBackgroundResource(R.drawable.ad_btn_open_qq_select_bg);
          notInstalledResId = R.string.ad_video_qq_not_installed;
        }
        else{
          btn_right.setBackgroundResource(R.drawable.ad_btn_open_wechat_select_bg);
          notInstalledResId = R.string.ad_video_wechat_not_installed;
        }
        btn_left.setOnClickListener(new CancelClickListener(dialog));
        // The right button gets the jump package, the deeplink and the not-installed message to
        // use when it tries to open the app.
        btn_right.setOnClickListener(new OpenAppClickListener(dialog,context, jumpPackage, adInfo, jumpDeeplink, notInstalledResId));

        // The dialog is skipped when the activity is finishing, so no window is added to an
        // activity that is going away.
        if( !((Activity)context).isFinishing() )
          dialog.show();
      }
    }
  }

  /**
   * Returns the last ad recorded by handleAdClick, or null after clearClickedAd or before any such
   * click.
   */
  public static AdInfo getClickedAd(){
    return clickedAd;
  }

  public static void clearClickedAd(){
    clickedAd = null;
  }
}
