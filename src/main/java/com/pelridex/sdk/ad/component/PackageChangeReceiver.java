/*
 * Receives package broadcasts and ignores every action except ACTION_PACKAGE_ADDED. For that
 * action, the package name is the scheme-specific part of the intent's data URI, so
 * package:com.example.app gives com.example.app.
 */
package com.pelridex.sdk.ad.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelridex.sdk.ad.RewardVideoAdManager;

/**
 * Hands each newly installed package to RewardVideoAdManager.launchInstalledApp.
 */
public class PackageChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            RewardVideoAdManager.launchInstalledApp(context, intent.getData().getSchemeSpecificPart());
        }
    }
}
