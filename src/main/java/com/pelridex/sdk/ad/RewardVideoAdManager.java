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
  private static Map<String, AdCacheEntry> adCache;
  private static Map<String, AdInfo> pendingInstallAds = new ConcurrentHashMap<String, AdInfo>();

  private static AdInfo clickedAd;

  public static void loadRewardVideo(WNAdSlot paramWNAdSlot, WNRewardVideoAd.RewardVideoAdListener paramRewardVideoAdListener){
    if( paramWNAdSlot == null ){
      paramRewardVideoAdListener.onError(60001, "激励视频广告配置错误");
      return;
    }
    WNAdSlot localWNAdSlot = paramWNAdSlot;
    if( localWNAdSlot != null ){
      HashMap map = new HashMap();
      map.put("slot_id", localWNAdSlot.getSlotId());
      map.put("scene", "3");

      ReportHandler.onEvent("ad_slot", map);
    }
    HttpUtil.requestAd(paramWNAdSlot.getSlotId(), new HttpUtil.RequestListener(){
      @Override
      public final void onFailed( int paramInt, String message ){
        StringBuilder localStringBuilder = new StringBuilder("请求激励视频广告报错");
        localStringBuilder.append(paramInt);
        localStringBuilder.append(" : ");
        localStringBuilder.append(message);
        ReportEvents.reportSlotError(paramWNAdSlot.getSlotId(), 60007, "reward video request error: ".concat(String.valueOf(message)));
        if( paramRewardVideoAdListener != null ){
          paramRewardVideoAdListener.onError(60007,message);
        }
      }

      @Override
      public final void onSucceed( String paramString ){
        // If the body is not valid JSON, i stays -1, so the request is reported as error -1 with
        // an empty message.
        int i = -1;
        String str = "";
        JSONArray jsonArray = null;
        try{
          JSONObject jsonObject = new JSONObject(paramString);
          i = jsonObject.optInt("code");
          str = jsonObject.optString("msg");
          jsonArray = jsonObject.optJSONArray("bid");
        }catch( JSONException e ){
          e.printStackTrace();
        }
        // A code of 0 with a missing or empty "bid" array is a request without fill, like 60008.
        if( (i == 0) && (jsonArray == null || jsonArray.length() == 0) ){
          i = 60008;
          str = "激励视频请求合法，广告暂时无填充";
        }
        if( (i == 0) && (jsonArray != null) && (jsonArray.length() > 0) ){
          AdInfo localAdInfo = AdInfo.fromJson(jsonArray.optJSONObject(0),paramWNAdSlot.getSlotId());
          if( localAdInfo != null ){
            localAdInfo.orientation = paramWNAdSlot.getOrientation();
            StringBuilder localStringBuilder = new StringBuilder("adDataItem message :");
            localStringBuilder.append(localAdInfo.toString());
          }
          // Only video creatives (type 7) with a video url can be shown as reward video
          if( !isValidAd(localAdInfo) || Integer.parseInt(localAdInfo.nativeAd.creatives.get(0).creativeType) != 7 || TextUtils.isEmpty(localAdInfo.nativeAd.creatives.get(0).videoUrl) ){
            i = 60008;
            str = "激励视频请求合法，广告暂时无填充";
          }else{
            AdCacheEntry adCacheEntry = new AdCacheEntry();
            adCacheEntry.adInfo = localAdInfo;
            if( WNAdSdk.supportMultiProcess() && WNAdSdk.getContext() != null ){
              // Cache through the content provider so the ad is reachable from other processes
              Bundle bundle = new Bundle();
              bundle.putSerializable("ad",adCacheEntry);
              Context localContext = WNAdSdk.getContext();
              // The provider is addressed by this app's own package name; the entry must be
              // Serializable to pass through the Bundle, so a fresh copy lands in the other
              // process.
              WNContentProvider.call(localContext.getContentResolver(),Uri.parse(String.format("content://%1$s.WNContentProvider",localContext.getPackageName())),"method_cache_reward_video_ad",null,bundle);
            }
            else{
              RewardVideoAdManager.cacheAd(adCacheEntry);
            }
            ReportHandler.onEvent("ad_fill",ReportEvents.buildAdParams(localAdInfo));
            if( paramRewardVideoAdListener != null ){
              // onLoad gets the entry before the video file is cached, so playback may start while
              // the download to cacheDir/ad_cache is still running.
              paramRewardVideoAdListener.onLoad(adCacheEntry);
            }
            if( WNAdSdk.getContext() != null ){
              StringBuilder localStringBuilder2 = new StringBuilder();
              Context localContext2 = WNAdSdk.getContext();
              localStringBuilder2.append(localContext2.getCacheDir().getPath());
              localStringBuilder2.append(File.separator);
              localStringBuilder2.append("ad_cache");
              HttpUtil.cacheVideo(localAdInfo.nativeAd.creatives.get(0).videoUrl, new File(localStringBuilder2.toString()));
            }
          }
        }
        if( i != 0 ){
          StringBuilder stringBuilder = new StringBuilder("请求激励视频广告报错 ");
          stringBuilder.append(i);
          stringBuilder.append(" : ");
          stringBuilder.append(str);
          ReportEvents.reportSlotError(paramWNAdSlot.getSlotId(), i, str);
          if( paramRewardVideoAdListener != null ){
            paramRewardVideoAdListener.onError(i,str);
          }
        }
      }
    });
  }

  public static void startRewardVideo( Activity paramActivity, int paramInt, String paramString ){
    Intent intent = new Intent(paramActivity, RewardVideoActivity.class);
    intent.putExtra("ad_cache_index",paramString);
    intent.putExtra("orientation",paramInt);
    paramActivity.startActivity(intent);
  }

  /**
   * The map is created lazily and keyed by getId(); a second entry with the same id replaces the
   * first, and a null entry is ignored.
   */
  public static void cacheAd( AdCacheEntry paramAdCacheEntry ){
    if( adCache == null )
      adCache = new ConcurrentHashMap();

    if( paramAdCacheEntry != null ){
      adCache.put(paramAdCacheEntry.getId(),paramAdCacheEntry);
    }
  }

  /**
   * Removes the entry, so each cached ad can be taken once; a second call with the same index, or
   * any call before the first cacheAd, returns null.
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
   * Callers index creatives.get(0) after this check, so it requires at least one creative as well
   * as link info.
   */
  public static boolean isValidAd( AdInfo paramAdInfo ){
    boolean b;
    if( paramAdInfo != null && paramAdInfo.nativeAd != null && paramAdInfo.nativeAd.linkInfo != null && paramAdInfo.nativeAd.creatives != null && paramAdInfo.nativeAd.creatives.size() != 0 )
      b = true;
    else
      b = false;
    return b;
  }

  /**
   * Only packages recorded by an action-5 click are launched, and each record is removed so the
   * install is reported once.
   */
  public static void launchInstalledApp( Context paramContext, String paramString ){
    if( pendingInstallAds != null && pendingInstallAds.size() > 0 ){
      AdInfo remove = pendingInstallAds.remove(paramString);
      if( remove != null ){
        if( remove.nativeAd != null && remove.nativeAd.linkInfo != null && remove.nativeAd.linkInfo.downloadTrackers != null ){
          ReportEvents.reportUrls(remove.nativeAd.linkInfo.downloadTrackers.finishInstallTrackers);

          ReportHandler.onEvent("ad_installed",ReportEvents.buildAdParams(remove));
        }
        // getLaunchIntentForPackage returns null for a package with no launcher activity: no launch.
        Intent intentForPackage = paramContext.getPackageManager().getLaunchIntentForPackage(paramString);
        if( intentForPackage != null ){
          // 268435456 is FLAG_ACTIVITY_NEW_TASK, needed to start an activity from a non-activity
          // context.
          intentForPackage.setFlags(268435456);
          paramContext.startActivity(intentForPackage);
        }
      }
    }
  }

  /**
   * Ratings 1 to 5 map to their star image; any other value, including 0 or negative, gets the
   * empty-star image.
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

  public static void handleAdClick( Context context, AdInfo adInfo, int paramInt, final DownloadService.DownloadCallback downloadCallback ){
    // These reads dereference adInfo and its link info before the null check below, so a null ad
    // or link info throws here.
    AdInfo.LinkInfo localLinkInfo = adInfo.nativeAd.linkInfo;
    String str = adInfo.nativeAd.linkInfo.packageName;
    int action = adInfo.action;
    if( adInfo != null && adInfo.nativeAd != null && adInfo.nativeAd.linkInfo != null ){
      List localList = adInfo.nativeAd.linkInfo.clickTrackers;
      if( localList != null && localList.size() != 0 ){
        Iterator localIterator = localList.iterator();
        while( localIterator.hasNext() ){
          // Each click tracker has its "__POS__" placeholder replaced by the click type, e.g. type
          // 2 turns "...pos=__POS__" into "...pos=2".
          String str2 = ((String)localIterator.next()).replace("__POS__",String.valueOf(paramInt));
          HttpUtil.pingUrl(str2, SdkInfo.getInstance().getUserAgent());
        }
      }
    }
    Map map = ReportEvents.buildAdParams(adInfo);
    map.put("click_type", String.valueOf(paramInt));
    map.put("click_state", String.valueOf(adInfo.clickState));
    ReportHandler.onEvent("ad_click", map);
    StringBuilder localStringBuilder = new StringBuilder("click action = ");
    localStringBuilder.append(action);
    localStringBuilder.append(" type = ");
    localStringBuilder.append(paramInt);
    // Type 2 only records the clicked ad and opens nothing; the stored ad is later read via
    // getClickedAd and released by clearClickedAd.
    if( paramInt == 2 )
      clickedAd = adInfo;
    else if( action == 1 ){
      clickedAd = adInfo;
      Intent localIntent = new Intent(context, X5WebViewActivity.class);
      localIntent.putExtra("url", localLinkInfo.url);
      localIntent.putExtra("from", "adx");
      // The creative extras are optional for the web page, so a missing creative is swallowed and
      // the page still opens with the url.
      try{
        localIntent.putExtra("slot_id", String.valueOf(adInfo.source));
        localIntent.putExtra("adx_id", String.valueOf(adInfo.nativeAd.creatives.get(0).id));
        localIntent.putExtra("title", adInfo.nativeAd.creatives.get(0).title);
        localIntent.putExtra("description", adInfo.nativeAd.creatives.get(0).data);
      }
      catch( Exception localException ){
      }

      localIntent.putExtra("schemeSupport", true);
      localIntent.putExtra("downloadTag", 1);
      localIntent.putExtra("packageName", str);
      localIntent.setFlags(268435456);
      context.startActivity(localIntent);
    }
    else if( action == 5 ){
      AdInfo tpmplAdInfo = adInfo;
      String tpmlPackageName = str;
      if( !TextUtils.isEmpty(tpmlPackageName) && tpmplAdInfo != null ){
        if( pendingInstallAds == null )
          pendingInstallAds = new ConcurrentHashMap<String, AdInfo>();

        // Recording by package name lets launchInstalledApp match the later install; a repeat
        // click on the same package overwrites the earlier ad.
        pendingInstallAds.put(tpmlPackageName, tpmplAdInfo);
      }
      // downloadType 0 starts the download at once; any other value first asks the user to
      // confirm.
      if( localLinkInfo.downloadType == 0 ){
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("ad", adInfo);
        // The receiver posts results on the main looper so the callback can touch views.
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
      try{
        ClipboardManager clipboardManager = (ClipboardManager)context.getSystemService("clipboard");
        // The creative's wechat field is copied for all four actions; a missing creative or
        // clipboard service is caught so the dialog logic still runs.
        ClipData clipData = ClipData.newPlainText("", adInfo.nativeAd.creatives.get(0).wechat);
        clipboardManager.setPrimaryClip(clipData);
      }
      catch( Exception e ){
        e.printStackTrace();
      }
      AdInfo myAdInfo = adInfo;
      Context myContext = context;
      if( isValidAd(myAdInfo) ){
        Dialog dialog = new Dialog(myContext, R.style.ad_base_dialog);
        dialog.setContentView(R.layout.ad_dialog_open_app);

        TextView number_copied_hint = dialog.findViewById(R.id.number_copied_hint);

        TextView btn_left = dialog.findViewById(R.id.btn_left);
        TextView btn_right = dialog.findViewById(R.id.btn_right);
        number_copied_hint.setText(adInfo.nativeAd.creatives.get(0).jumpTitle);
        String str2 = myAdInfo.nativeAd.creatives.get(0).jumpPackage;
        String str3 = myAdInfo.nativeAd.creatives.get(0).jumpDeeplink;

        int i;

        // Action 10 and 11 select the alipay and qq button styles and not-installed messages; 9
        // and 12 both fall back to the wechat ones.
        if( action == 10 ){
          btn_right.setBackgroundResource(R.drawable.ad_btn_open_alipay_select_bg);
          i = R.string.ad_video_alipay_not_installed;
        }
        else if( action == 11 ){
          btn_right.setBackgroundResource(R.drawable.ad_btn_open_qq_select_bg);
          i = R.string.ad_video_qq_not_installed;
        }
        else{
          btn_right.setBackgroundResource(R.drawable.ad_btn_open_wechat_select_bg);
          i = R.string.ad_video_wechat_not_installed;
        }
        btn_left.setOnClickListener(new CancelClickListener(dialog));
        btn_right.setOnClickListener(new OpenAppClickListener(dialog,myContext, str2, myAdInfo, str3, i));

        // The context is cast to Activity here, so this path needs an Activity context; showing on
        // a finishing activity is skipped because the window would no longer be valid.
        if( !((Activity)myContext).isFinishing() )
          dialog.show();
      }
    }
  }

  public static AdInfo getClickedAd(){
    return clickedAd;
  }

  public static void clearClickedAd(){
    clickedAd = null;
  }
}
