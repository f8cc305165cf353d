/*
 * Handles a dialog button click that sends the user to the target app. It always dismisses the
 * dialog first and then checks that jumpPackage is installed. An installed app is opened through
 * the deeplink when one is given, and otherwise through its launcher intent. The ad's jump
 * trackers fire only after an intent has actually been started.
 */
package com.pelridex.sdk.ad.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pelridex.sdk.ad.model.AdInfo;
import com.pelridex.sdk.ad.tracker.ReportEvents;
import com.pelridex.sdk.ad.utils.ApkUtil;

/**
 * Dismisses the dialog and opens the ad's target app (its deeplink, else its launcher), or tells
 * the user the app is not installed.
 */
public class OpenAppClickListener implements View.OnClickListener {
    private final Dialog dialog;
    private final Context context;
    private final String jumpPackage;
    private final AdInfo adInfo;
    private final String jumpDeeplink;
    private final int notInstalledResId;

    public OpenAppClickListener(Dialog dialog, Context context, String jumpPackage, AdInfo adInfo, String jumpDeeplink, int notInstalledResId) {
        this.dialog = dialog;
        this.context = context;
        this.jumpPackage = jumpPackage;
        this.adInfo = adInfo;
        this.jumpDeeplink = jumpDeeplink;
        this.notInstalledResId = notInstalledResId;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (!ApkUtil.isInstalled(context, jumpPackage)) {
            // A package that is not installed ends with a short toast showing the given string
            // resource, and no trackers fire.
            Toast.makeText(context, notInstalledResId, Toast.LENGTH_SHORT).show();
            return;
        }
        // A null or empty deeplink falls back to the launcher intent. A deeplink intent is not
        // tied to jumpPackage, so any app that handles the URI can open it.
        Intent intent = TextUtils.isEmpty(jumpDeeplink)
                ? context.getPackageManager().getLaunchIntentForPackage(jumpPackage)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(jumpDeeplink));
        // a package without a launcher activity has no launch intent
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            ReportEvents.reportUrls(adInfo.nativeAd.linkInfo.jumpTrackers);
        }
    }
}
