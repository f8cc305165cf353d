/*
 * Robolectric tests of what RewardVideoAdManager.handleAdClick does for each kind of ad that the
 * server returns for a slot. A landing-page ad opens X5WebViewActivity. A download ad asks in an
 * AlertDialog before it starts DownloadService. App-jump ads copy text to the clipboard and show a
 * dialog whose right button opens a deeplink, but only when the target package is installed. Each
 * test starts the SDK online, then calls click(), which loads the slot's reward video and clicks
 * it on a new Activity. That activity is kept in a field, so downloads() and the started-activity
 * checks read that activity's shadow.
 */
package com.pelridex.sdk.ad;

import static com.pelridex.sdk.TestSupport.await;
import static com.pelridex.sdk.TestSupport.awaitPings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelridex.sdk.R;
import com.pelridex.sdk.TestSupport;
import com.pelridex.sdk.ad.component.DownloadService;
import com.pelridex.sdk.ad.model.AdCacheEntry;
import com.pelridex.sdk.ad.model.AdInfo;
import com.pelridex.sdk.ad.web.X5WebViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdClickTest {

    /**
     * Set by each click(). A later click gets a new activity, so intents started through an
     * earlier one are no longer seen.
     */
    private Activity activity;

    /** Loads the slot's ad from the stand-in server and clicks it as the SDK's activity does. */
    private AdInfo click(String slotId) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // If the load ends in onError, the listener's ad stays null and reading adInfo throws a
        // NullPointerException, so a slot the server does not serve fails here.
        AdInfo ad = ((AdCacheEntry) TestSupport.load(slotId).ad).adInfo;
        RewardVideoAdManager.handleAdClick(activity, ad, 1, null);
        return ad;
    }

    /** DownloadService starts so far (the SDK start also binds an OAID service). */
    private List<Intent> downloads() {
        List<Intent> downloads = new ArrayList<Intent>();
        // Started services are filtered by component because the SDK start also starts another
        // service. After one download link the list holds 1 entry even though more services were
        // started.
        for (Intent intent : shadowOf(activity).getAllStartedServices()) {
            if (new ComponentName(activity, DownloadService.class).equals(intent.getComponent())) {
                downloads.add(intent);
            }
        }
        return downloads;
    }

    private static int background(Dialog dialog) {
        // getCreatedFromResId gives the drawable resource that the right button's background came
        // from, so tests can compare it with an R.drawable id.
        return shadowOf(dialog.findViewById(R.id.btn_right).getBackground()).getCreatedFromResId();
    }

    @Test
    public void landingPageOpensInTheWebView() throws Exception {
        TestSupport.start(true);
        AdInfo ad = click("video_landing");
        // The landing click starts X5WebViewActivity from the clicking activity. The same intent
        // is reused below, so the page receives the URL it carries.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(X5WebViewActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<X5WebViewActivity> page = Robolectric.buildActivity(X5WebViewActivity.class, opened).setup();
        X5WebViewActivity web = page.get();
        // The WebView is expected to be the first child of the content view; another layout would
        // make this cast or index fail.
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(TestSupport.server().base() + "/landing.html", shadowOf(webView).getLastLoadedUrl());

        // An http link to an APK is not overridden (false), so the WebView keeps it and no
        // activity starts. A market: link is overridden and handed to ACTION_VIEW.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, TestSupport.server().base() + "/files/app.apk"));
        assertNull(shadowOf(web).getNextStartedActivity());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.example.rewardgame"));
        Intent store = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.rewardgame", store.getDataString());

        // the page's download link fetches that link's APK for the clicked ad, run as the system runs the service
        shadowOf(webView).getDownloadListener().onDownloadStart(TestSupport.server().base() + "/files/app.apk", "", "", "application/vnd.android.package-archive", 100000);
        // Exactly one DownloadService start results from the page's download callback, and its
        // "ad" extra is the clicked ad, matched by uuid.
        assertEquals(1, downloads().size());
        Intent download = downloads().get(0);
        assertEquals(ad.uuid, ((AdInfo) download.getSerializableExtra("ad")).uuid);
        // Runs the service with flags 0 and start id 1, as the system would after startService.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        // The download runs off the test thread. The wait ends when an activity is started from
        // the web page, which is the installer for the finished file.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(web).peekNextStartedActivity() != null;
            }
        });
        // The file name is not the link's last segment (app.apk), so the name is not taken from
        // the URL.
        File apk = new File(new File(web.getExternalCacheDir(), "ad_cache"), "com.example.landinggame.apk");
        assertEquals(100000, apk.length());
        assertEquals(Uri.fromFile(apk), shadowOf(web).getNextStartedActivity().getData());
        // After the download, a new click on the same ad still opens the landing page, whose URL
        // travels in the "url" extra.
        RewardVideoAdManager.handleAdClick(activity, ad, 1, null);
        assertEquals(TestSupport.server().base() + "/landing.html", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // Destroying the page clears the clicked ad, so getClickedAd returns null afterwards.
        page.pause().stop().destroy();
        assertNull(RewardVideoAdManager.getClickedAd());
    }

    @Test
    public void downloadAsksFirstAndOnlyOkStartsIt() throws Exception {
        TestSupport.start(true);
        AdInfo ad = click("video_download_confirm");
        // The click shows the confirmation as the latest AlertDialog; its message and button texts
        // come from the SDK's string resources.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ad_downlaod_hint), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.ad_cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(activity.getString(R.string.ad_ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands a button's click to its handler
        assertFalse(dialog.isShowing());
        // Cancel closes the dialog without starting DownloadService.
        assertEquals(0, downloads().size());

        // A second click shows a new dialog. Only its positive button starts a download, and that
        // download carries the same AdInfo object, checked with assertSame.
        RewardVideoAdManager.handleAdClick(activity, ad, 1, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, downloads().size());
        assertSame(ad, downloads().get(0).getSerializableExtra("ad"));
    }

    @Test
    public void wechatCopiesTheTextAndOpensWechatWhenInstalled() throws Exception {
        TestSupport.start(true);
        AdInfo ad = click("video_wechat");
        AdInfo.Creative creative = ad.nativeAd.creatives.get(0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The creative's text is on the clipboard as soon as the ad is clicked, before any dialog
        // button is pressed.
        assertEquals(creative.wechat, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(creative.jumpTitle, ((TextView) dialog.findViewById(R.id.number_copied_hint)).getText().toString());
        assertEquals(R.drawable.ad_btn_open_wechat_select_bg, background(dialog));
        // The left button only closes the dialog; nothing is started.
        dialog.findViewById(R.id.btn_left).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The right button with the target package not installed shows the not-installed toast and
        // starts no activity.
        RewardVideoAdManager.handleAdClick(activity, ad, 1, null);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_right).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.ad_video_wechat_not_installed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Installing a package named by creative.jumpPackage makes the right button open
        // creative.jumpDeeplink with ACTION_VIEW and send one jump ping for the slot.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = creative.jumpPackage;
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        RewardVideoAdManager.handleAdClick(activity, ad, 1, null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(creative.jumpDeeplink, opened.getDataString());
        awaitPings("/track/jump?slot=video_wechat", 1);
    }

    @Test
    public void alipayAndQqUseTheirOwnButtonAndMessage() throws Exception {
        TestSupport.start(true);
        // Parallel arrays: index i pairs a slot with its expected button drawable and toast text.
        // Neither package is installed, so the right button always ends in the toast.
        String[] slots = {"video_alipay", "video_qq"};
        int[] backgrounds = {R.drawable.ad_btn_open_alipay_select_bg, R.drawable.ad_btn_open_qq_select_bg};
        int[] notInstalled = {R.string.ad_video_alipay_not_installed, R.string.ad_video_qq_not_installed};
        for (int i = 0; i < slots.length; i++) {
            click(slots[i]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The slot id is the assertion message, so a failure names the slot that broke.
            assertEquals(slots[i], backgrounds[i], background(dialog));
            dialog.findViewById(R.id.btn_right).performClick();
            assertEquals(activity.getString(notInstalled[i]), ShadowToast.getTextOfLatestToast());
        }
    }
}
