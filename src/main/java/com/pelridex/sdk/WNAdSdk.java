/*
 * Serves as the static entry point of the SDK. `initialize` stores the caller's configuration in a
 * lazily created singleton. Its `init` then sets up tracking, activity lifecycle callbacks, a
 * package add/remove receiver and device state, runs a periodic cache sweep, and reports whether
 * it succeeded and how long it took. All static getters read that stored configuration, so before
 * initialization they return empty, false or null defaults. `getContext` also reports an error
 * event each time it cannot supply a context. When the network is connected, `init` reads locally
 * stored events of type 1, hands them to the uploader and then deletes them.
 */
package com.pelridex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelridex.sdk.ad.AdManagerProvider;
import com.pelridex.sdk.ad.component.PackageChangeReceiver;
import com.pelridex.sdk.ad.tracker.EventDbHelper;
import com.pelridex.sdk.ad.tracker.EventLogger;
import com.pelridex.sdk.ad.tracker.ReportEvents;
import com.pelridex.sdk.ad.tracker.ReportHandler;
import com.pelridex.sdk.ad.tracker.TrackerInitializer;
import com.pelridex.sdk.ad.utils.DeviceInitializer;
import com.pelridex.sdk.ad.utils.HttpUtil;
import com.pelridex.sdk.ad.utils.NetworkUtil;
import com.pelridex.sdk.ad.utils.SpHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SDK 入口
 */
public class WNAdSdk {
    /**
     * Replaced by `init` on every call before the context check, so a configuration without a
     * context still overwrites an earlier one.
     */
    private WNAdConfig mConfig;
    /**
     * Created once under the class monitor and never cleared, so every later call reuses the same
     * instance and its receiver field.
     */
    private static WNAdSdk instance;
    /**
     * Becomes true only after a call whose configuration carries a non-null context; from then on
     * `initialize` does nothing.
     */
    private static boolean sInit = false;

    /**
     * A non-null value means registration already happened for this instance, which is what keeps
     * `initReceiver` from registering twice.
     */
    private PackageChangeReceiver mInstallReceiver;

    public static WNAdManager getAdManager() {
        // Delegates straight to `AdManagerProvider`; nothing in this method checks whether
        // `initialize` has run.
        return AdManagerProvider.getManager();
    }

    /**
     * SDK 初始化
     *
     * @param configuration 配置参数
     */
    public static void initialize(WNAdConfig configuration) {
        if (!sInit) {
            synchronized (WNAdSdk.class) {
                if (instance == null) {
                    instance = new WNAdSdk();
                }
            }
            // Runs on each call until `sInit` is set, so repeated calls with a missing context
            // each replace `mConfig` and each report a 60001 error through `getContext`.
            instance.init(configuration);
            // Left unset when init returned early for want of a context, so a later valid call runs.
            sInit = configuration != null && configuration.getContext() != null;
        }
    }

    public static String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * 设置oaid
     *
     * @param oaid oaid
     */
    public static void setOaid(String oaid) {
        // Null or empty values are ignored, as are calls made before a context is available. The
        // value is stored under the key that `SdkInfo.getOaid` reads.
        if (!TextUtils.isEmpty(oaid) && getContext() != null) {
            SpHelper.init(getContext());
            SpHelper.putString("pelridex_app_oaid", oaid);
        }
    }

    public static String getAppId() {
        // Empty string, never null, when no configuration has been stored yet.
        String appId = "";
        if (instance != null && instance.mConfig != null) {
            appId = instance.mConfig.getAppId();
        }
        return appId;
    }

    public static Context getContext() {
        // Each null path reports error 60001 with an empty slot id. The message tells a missing
        // configuration ("instance is null") apart from a configuration without a context.
        if (instance != null && instance.mConfig != null) {
            if (instance.mConfig.getContext() != null) {
                return instance.mConfig.getContext();
            } else {
                ReportEvents.reportSlotError("", 60001, "context is null");
            }
        } else {
            ReportEvents.reportSlotError("", 60001, "instance is null");
        }
        return null;
    }

    /**
     * 是否处于调试模式
     *
     * @return boolean
     */
     public static boolean isDebug() {
        // Stays false until a configuration is stored, whatever debug flag the caller intends to
        // pass.
        boolean isDebug = false;
        if (instance != null && instance.mConfig != null) {
            isDebug = instance.mConfig.isDebug();
        }
        return isDebug;
    }

    public static String getChannel(){
        // A null channel and an empty channel both come back as "".
        if (instance != null && instance.mConfig != null && !TextUtils.isEmpty(instance.mConfig.getChannel())) {
            return instance.mConfig.getChannel();
        }
        return "";
    }

    public static boolean supportMultiProcess() {
        // Only the case where no instance exists yet is answered with false; otherwise the flag
        // comes from the stored configuration.
        if (instance == null) {
            return false;
        }
        return instance.mConfig.isMultiProcess();
    }

    /**
     * SDK 初始化各组件，并上报初始化结果与耗时
     *
     * @param configuration 配置参数
     */
    private void init(WNAdConfig configuration) {
        // Stored first because `getContext` reads the context from `mConfig`; a null context
        // returns here before any timing or reporting starts.
        mConfig = configuration;
        if (null == getContext()) {
            return;
        }
        long startTime = System.currentTimeMillis();
        String fail = "";
        boolean success = false;
        try {
            // All steps share one try block, so an exception in any step skips the rest, including
            // the cache sweep, and is reported as a failure carrying its message.
            TrackerInitializer.initialize();

            registerActivityLifeCycle(getContext());

            initReceiver(getContext());
            initTracker(getContext(), isDebug(), getChannel());
            DeviceInitializer.initialize(getContext());
            SpHelper.init(getContext());
            // Worked example of the interval check below: 3*24*60*60*1000 = 259,200,000 ms, which
            // fits in an int. A stored time 260,000,000 ms in the past triggers the sweep; one 1
            // ms less recent than the limit does not.
            long lastVacuumTime = SpHelper.getLong("pelridex_last_vacuum_ts");
            long currentTimeMillis = System.currentTimeMillis();
            // clear the ad cache at most every 3 days
            if (currentTimeMillis - lastVacuumTime > 3 * 24 * 60 * 60 * 1000) {
                // Both the internal and the external cache directories get their "ad_cache"
                // subfolder cleared before the new sweep time is recorded.
                HttpUtil.clearCache(new File(getContext().getCacheDir(), "ad_cache"));
                HttpUtil.clearCache(new File(getContext().getExternalCacheDir(), "ad_cache"));
                SpHelper.init(getContext());
                long vacuumTime = System.currentTimeMillis();
                // The timestamp is written with `commit`, which writes synchronously, under the
                // preferences object's monitor, so it is persisted before `success` is set.
                synchronized (SpHelper.preferences) {
                    SpHelper.preferences.edit().putLong("pelridex_last_vacuum_ts", vacuumTime).commit();
                }
            }
            success = true;
        } catch (Exception e) {
            // A null exception message becomes "" so the init report always receives a string.
            fail = e.getMessage() == null ? "" : e.getMessage();
        } finally {
            // Runs on success and on failure alike, reporting 1 or 0 together with the elapsed
            // milliseconds since `startTime`.
            ReportEvents.reportSdkInit(success ? 1 : 0, System.currentTimeMillis() - startTime,
                    fail);
        }
    }

    private void initReceiver(Context context) {
        // Returns early when a receiver already exists or the context is null, so registration
        // happens at most once per instance.
        if (mInstallReceiver != null || context == null) {
            return;
        }
        mInstallReceiver = new PackageChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry "package:" data URIs, so the filter needs this scheme or the
        // two actions would never match.
        filter.addDataScheme("package");
        context.registerReceiver(mInstallReceiver, filter);
    }

    /**
     * 将本地记录的网络事件上报，并清除本地记录
     */
    private void initTracker(Context context, boolean debug, String channel) {
        // The logger is registered before the null-context check, so it is registered even when
        // the method returns early.
        ReportHandler.register(new EventLogger(context));
        if (null == context) {
            return;
        }

        try {
            // handle all the network events
            if (NetworkUtil.isNetworkConnected(context)) {
                // take all network-related events and report to the server
                EventDbHelper eventDbHelper = new EventDbHelper(getContext());
                // acquire readable database
                SQLiteDatabase db = eventDbHelper.getReadableDatabase();
                // Selects only the "info" column of rows whose type is "1"; the same type value
                // drives the delete below.
                Cursor cursor = db.query("log", new String[]{"info"}, "type=?",
                        new String[]{"1"}, null, null, null, null);
                // Stays null when the query returns no rows, and in that case null is what gets
                // passed to `reportEvents`.
                List<String> list = null;
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        list = new ArrayList<>();
                        while (!cursor.isAfterLast()) {
                            list.add(cursor.getString(0));
                            cursor.moveToNext();
                        }
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }

                // If the upload call throws, the catch below skips the delete, so the rows are
                // kept for the next run.
                HttpUtil.reportEvents(list);
                // delete the stored events after reporting
                db = eventDbHelper.getWritableDatabase();
                // Removes the type 1 rows that were read, once the upload call returns.
                db.execSQL("delete from log where type=?", new Object[]{1});
                // Any exception from the query, the upload or the delete is swallowed by the empty
                // catch and never reaches `init`.
                db.close();
            }
        } catch (Exception e) {
        }
    }

    private void registerActivityLifeCycle(Context context) {
        // Only an `Application` context can register lifecycle callbacks; any other context type
        // silently skips this step.
        if (!(context instanceof Application)) {
            return;
        }
        ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Goes up on each start and down on each stop, so it counts the activities currently
            // started; 0 means none are in the started state.
            private int activityStartCount = 0;
            // Holds the wall-clock time of the most recent resume of any activity.
            private long timestamp = 0;

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityStartCount += 1;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                timestamp =  System.currentTimeMillis();
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityStartCount -= 1;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
