/*
 * Hosts a landing page in a WebView created in code, with JavaScript enabled, and loads the url
 * extra. When the schemeSupport extra is true, links that are not http or https go to the system
 * as ACTION_VIEW intents; otherwise every link stays in the page. When downloadTag is 1, a
 * download the page starts is sent to DownloadService as a copy of RewardVideoAdManager's clicked
 * ad. onDestroy clears that clicked ad.
 */
package com.pelridex.sdk.ad.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelridex.sdk.ad.RewardVideoAdManager;
import com.pelridex.sdk.ad.component.DownloadService;
import com.pelridex.sdk.ad.model.AdInfo;

/**
 * Shows an ad's landing page in the platform WebView.
 */
public class X5WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean schemeSupport = getIntent().getBooleanExtra("schemeSupport", false);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // http and https stay in the page; other schemes (e.g. an app's deeplink) go to the system
                if (!schemeSupport || "http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    // Returning false lets the WebView load the URL itself.
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        if (getIntent().getIntExtra("downloadTag", 0) == 1) {
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    // a copy of the clicked ad that downloads the page's url; the ad itself keeps its landing page
                    Parcel parcel = Parcel.obtain();
                    parcel.writeSerializable(RewardVideoAdManager.getClickedAd());
                    parcel.setDataPosition(0);
                    // Writing the ad into a Parcel and reading it back serializes the AdInfo,
                    // which yields a deep copy. A null clicked ad comes back as null.
                    AdInfo ad = (AdInfo) parcel.readSerializable();
                    parcel.recycle();
                    // The download URL is set only on a copy that passes isValidAd. Any other
                    // copy, including null, is still sent to the service unchanged.
                    if (RewardVideoAdManager.isValidAd(ad)) {
                        ad.nativeAd.linkInfo.url = url;
                    }
                    Intent intent = new Intent(X5WebViewActivity.this, DownloadService.class);
                    intent.putExtra("ad", ad);
                    startService(intent);
                }
            });
        }
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        // Clears the clicked ad whenever this activity is destroyed, before the superclass
        // teardown runs.
        RewardVideoAdManager.clearClickedAd();
        super.onDestroy();
    }
}
