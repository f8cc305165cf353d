/*
 * Downloads, installs or launches the app promoted by an ad, and reports progress through a
 * status-bar notification and an optional ResultReceiver. Each intent carries an AdInfo under "ad"
 * and may carry a ResultReceiver under "receiver". If the app is already installed, it is
 * launched. If its APK is already cached, it is installed. Otherwise the APK is streamed into a
 * ".tmp" file on its own thread, then renamed to ".apk" and installed. The static pendingDownloads
 * map stops the same ad uuid from being fetched twice at once. DownloadReceiver handles taps on
 * the finished notification, and DownloadResultReceiver turns result codes back into
 * DownloadCallback calls.
 */
package com.pelridex.sdk.ad.component;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.pelridex.sdk.R;
import com.pelridex.sdk.ad.RewardVideoAdManager;
import com.pelridex.sdk.ad.model.AdInfo;
import com.pelridex.sdk.ad.tracker.ReportEvents;
import com.pelridex.sdk.ad.tracker.ReportHandler;
import com.pelridex.sdk.ad.utils.ApkUtil;
import com.pelridex.sdk.ad.utils.HttpUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each service instance builds one notification builder and registers one install receiver. Every
 * download thread it starts reuses both.
 */
public class DownloadService extends IntentService {

    /**
     * One id serves every download, so each new notify or cancel replaces whatever download
     * notification is currently showing.
     */
    private static final int NOTIFICATION_ID = 4000;

    /**
     * These result codes travel through ResultReceiver.send.
     * DownloadResultReceiver.onReceiveResult turns them back into callback calls, so the two sides
     * must keep matching values.
     */
    private static final int DOWNLOAD_START = 4001;
    private static final int DOWNLOAD_COMPLETE = 4002;
    private static final int DOWNLOAD_FAILED = 4003;
    private static final int DOWNLOAD_PROGRESS = 4004;
    public static final String EXTRA_RESULT_RECEIVER = "receiver";

    public static final String ACTION_INSTALL = "com.pelridex.sdk.install";
    /**
     * Keys are ad uuids of downloads in flight. This file only checks key presence and always
     * stores 0 as the value. A uuid is added before its thread starts and removed in that thread's
     * finally block.
     */
    static ConcurrentHashMap<String, Integer> pendingDownloads = new ConcurrentHashMap<>();

    NotificationManager notificationManager;
    /**
     * This builder is shared and changed by every download thread. Each notify call sets title,
     * icon, progress and text again before building.
     */
    NotificationCompat.Builder notificationBuilder;
    private DownloadReceiver downloadReceiver;

    public DownloadService() {
        super("WNDownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered here and unregistered in onDestroy, so it listens for
        // ACTION_INSTALL only while the service exists.
        downloadReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_INSTALL);
        registerReceiver(downloadReceiver, filter);
        notificationBuilder = new NotificationCompat.Builder(getBaseContext());
        notificationBuilder.setSmallIcon(R.mipmap.ad_notification_download)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setOnlyAlertOnce(true);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later require a notification channel. Its sound is cleared, and the
        // builder is tied to the same channel id that is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "com.pelridex.sdk.download";
            NotificationChannel notificationChannel =
                    new NotificationChannel(id, getString(R.string.ad_notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);
            notificationBuilder.setChannelId(id);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing, and it does not send the "download_service_start" event
        // either.
        if (intent != null) {
            final AdInfo adInfo = (AdInfo) intent.getSerializableExtra("ad");
            final ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
            // An invalid ad only produces the "download_service_start" event at the end. A valid
            // ad takes the first matching branch: launch if installed, install if a cached APK
            // exists, download if nothing is pending for this uuid.
            if (RewardVideoAdManager.isValidAd(adInfo)) {
                final String packageName = adInfo.nativeAd.linkInfo.packageName;
                // This path must match the one the download thread writes to and the one
                // isInDownloadDir accepts: the external cache dir plus "ad_cache".
                File pkgDirFile = new File(getBaseContext().getExternalCacheDir(), "ad_cache");
                File downloadFile = new File(pkgDirFile, packageName + ".apk");
                if (ApkUtil.isInstalled(getBaseContext(), packageName)) {
                    Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(packageName);
                    // getLaunchIntentForPackage may return null when the package has no launcher
                    // activity. In that case nothing starts, but "ad_launch" is still reported.
                    if (launchIntent != null) {
                        // NEW_TASK is needed because this activity start comes from a service
                        // context, not from an activity.
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getBaseContext().startActivity(launchIntent);
                    }
                    ReportHandler.onEvent("ad_launch", ReportEvents.buildAdParams(adInfo));
                } else if (downloadFile.exists()) {
                    ApkUtil.install(getBaseContext(), downloadFile.getAbsolutePath());
                    if (adInfo.nativeAd != null && adInfo.nativeAd.linkInfo != null && adInfo.nativeAd.linkInfo.downloadTrackers != null) {
                        ReportEvents.reportUrls(adInfo.nativeAd.linkInfo.downloadTrackers.startInstallTrackers);
                        ReportHandler.onEvent("ad_install_start", ReportEvents.buildAdParams(adInfo));
                    }
                } else if (!pendingDownloads.containsKey(adInfo.uuid)) {
                    // The uuid is marked pending before the thread starts, so a second intent for
                    // the same ad reaching this check sees the key and starts no download.
                    pendingDownloads.put(adInfo.uuid, 0);
                    // The download runs on a separate thread, so onHandleIntent returns without
                    // waiting for the transfer to finish.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The ad is checked again because this code runs later, on another
                            // thread, and reads nested fields of linkInfo.
                            if (!RewardVideoAdManager.isValidAd(adInfo)) {
                                return;
                            }
                            String downloadUrl = adInfo.nativeAd.linkInfo.url;
                            final String packageName = adInfo.nativeAd.linkInfo.packageName;
                            String appName = adInfo.nativeAd.linkInfo.appName;
                            if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(packageName)) {
                                return;
                            }
                            File pkgDirFile = new File(getBaseContext().getExternalCacheDir(), "ad_cache");
                            File tmpFile = new File(pkgDirFile, packageName + ".tmp");
                            File downloadFile = new File(pkgDirFile, packageName + ".apk");
                            // title is overwritten with the APK's absolute path. That value is
                            // later sent as the "filePath" extra for DownloadReceiver.
                            adInfo.title = downloadFile.getAbsolutePath();
                            HttpURLConnection connection = null;
                            InputStream downloadStream = null;
                            OutputStream os = null;
                            try {
                                URL url = new URL(downloadUrl);
                                connection = (HttpURLConnection) url.openConnection();
                                // Redirects are followed by hand and only once. A 301 or 302
                                // reopens the connection on the Location URL, and a second
                                // redirect falls through to the non-200 failure branch.
                                connection.setInstanceFollowRedirects(false);
                                if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
                                        || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                                    url = new URL(connection.getHeaderField("Location"));
                                    connection.disconnect();
                                    connection = (HttpURLConnection) url.openConnection();
                                    connection.setInstanceFollowRedirects(false);
                                }
                                // Any status other than 200 shows the failure notification, sends
                                // DOWNLOAD_FAILED with zero byte counts and returns. The finally
                                // block still runs and clears the pending entry.
                                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                    if (RewardVideoAdManager.isValidAd(adInfo)) {
                                        notificationBuilder.setContentTitle(adInfo.nativeAd.linkInfo.appName)
                                                .setLargeIcon(HttpUtil.getCachedBitmap(adInfo.nativeAd.creatives.get(0).logoUrl, new File(getBaseContext().getCacheDir(), "ad_cache")))
                                                .setProgress(-1, 0, false);
                                        notificationBuilder.setContentText(getString(R.string.ad_notification_download_failed)).setOngoing(false);
                                        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                                    }
                                    if (resultReceiver != null) {
                                        Bundle b = new Bundle();
                                        b.putLong("currBytes", 0L);
                                        b.putLong("totalBytes", 0L);
                                        b.putString("fileName", packageName);
                                        b.putString("appName", appName);
                                        resultReceiver.send(DOWNLOAD_FAILED, b);
                                    }
                                    return;
                                }
                                if (!pkgDirFile.exists()) {
                                    pkgDirFile.mkdirs();
                                }
                                tmpFile.createNewFile();
                                int byteRead;
                                long readedBytes = 0L;
                                // getContentLength returns -1 when the server sends no length.
                                // That value is passed on as totalBytes and makes the progress bar
                                // indeterminate below.
                                int totalBytes = connection.getContentLength();
                                if (adInfo.nativeAd != null && adInfo.nativeAd.linkInfo != null && adInfo.nativeAd.linkInfo.downloadTrackers != null) {
                                    ReportEvents.reportUrls(adInfo.nativeAd.linkInfo.downloadTrackers.startDownloadTrackers);
                                    ReportHandler.onEvent("ad_download_start", ReportEvents.buildAdParams(adInfo));
                                }
                                // This clears any earlier notification for this id before the
                                // first progress update, for example a failure left over from an
                                // earlier attempt.
                                notificationManager.cancel(NOTIFICATION_ID);
                                if (resultReceiver != null) {
                                    Bundle b = new Bundle();
                                    b.putLong("currBytes", 0L);
                                    b.putLong("totalBytes", totalBytes);
                                    b.putString("fileName", packageName);
                                    b.putString("appName", appName);
                                    resultReceiver.send(DOWNLOAD_START, b);
                                }
                                byte[] buffer = new byte[8192];
                                int notifyNum = 1;
                                // The body is read through url.openStream, which issues a fresh
                                // request to the same URL. The checked connection supplies only
                                // the status code and length.
                                downloadStream = new DataInputStream(url.openStream());
                                os = new DataOutputStream(new FileOutputStream(tmpFile));
                                while ((byteRead = downloadStream.read(buffer)) != -1) {
                                    // Example with totalBytes 1,000,000: one fifth is 200,000, so
                                    // the first window is 191,809 to 208,191 bytes. If reads fill
                                    // the 8192-byte buffer, the 24th read (196,608) lands in it
                                    // and notifyNum moves to 2, giving the window around 400,000.
                                    readedBytes += byteRead;
                                    // report progress roughly at every fifth of the total size
                                    if (readedBytes > totalBytes / 5 * notifyNum - 8192 && readedBytes < totalBytes / 5 * notifyNum + 8192) {
                                        notifyNum++;
                                        // This is a percentage in integer math, and a zero length
                                        // is guarded. Example: 196,608 * 100 / 1,000,000 gives 19.
                                        int progress = totalBytes == 0 ? 0 : (int) (readedBytes * 100 / totalBytes);
                                        if (RewardVideoAdManager.isValidAd(adInfo)) {
                                            notificationBuilder.setContentTitle(adInfo.nativeAd.linkInfo.appName)
                                                    .setLargeIcon(HttpUtil.getCachedBitmap(adInfo.nativeAd.creatives.get(0).logoUrl, new File(getBaseContext().getCacheDir(), "ad_cache")))
                                                    .setProgress(100, progress, totalBytes <= 0);
                                            // Only a read that reaches totalBytes yields 100 here.
                                            // Then the notification becomes a tappable,
                                            // auto-cancelling install prompt instead of an ongoing
                                            // download.
                                            if (progress >= 100) {
                                                notificationBuilder.setContentText(getString(R.string.ad_notification_install)).setOngoing(false).setAutoCancel(true);
                                                Intent installIntent = new Intent(getBaseContext(), DownloadReceiver.class);
                                                installIntent.setAction(ACTION_INSTALL);
                                                installIntent.putExtra("slotId", adInfo.source);
                                                installIntent.putExtra("uuid", adInfo.uuid);
                                                installIntent.putExtra("filePath", adInfo.title);
                                                installIntent.putExtra("downloadUrl", adInfo.nativeAd.linkInfo.url);
                                                installIntent.putExtra("extraInfo", adInfo.extraInfo);
                                                // Request code 0 together with FLAG_CANCEL_CURRENT
                                                // replaces any earlier install PendingIntent. The
                                                // tap therefore carries the extras of the latest ad
                                                // to reach this point.
                                                PendingIntent installPendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, installIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                                notificationBuilder.setContentIntent(installPendingIntent);
                                            } else {
                                                notificationBuilder.setContentText(getString(R.string.ad_notification_download)).setOngoing(true);
                                            }
                                            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                                        }
                                        if (resultReceiver != null) {
                                            Bundle b = new Bundle();
                                            b.putLong("currBytes", readedBytes);
                                            b.putLong("totalBytes", totalBytes);
                                            b.putString("fileName", packageName);
                                            b.putString("appName", appName);
                                            resultReceiver.send(DOWNLOAD_PROGRESS, b);
                                        }
                                    }
                                    // Progress is reported before the chunk is written, so a
                                    // report counts bytes that are not yet on disk.
                                    os.write(buffer, 0, byteRead);
                                }
                                // The ".apk" name appears only after the stream ends. The
                                // cached-APK branch in onHandleIntent tests that name, so a
                                // partial file is never treated as complete.
                                tmpFile.renameTo(downloadFile);

                                if (adInfo.nativeAd != null && adInfo.nativeAd.linkInfo != null && adInfo.nativeAd.linkInfo.downloadTrackers != null) {
                                    ReportEvents.reportUrls(adInfo.nativeAd.linkInfo.downloadTrackers.finishDownloadTrackers);
                                    ReportHandler.onEvent("ad_download_complete", ReportEvents.buildAdParams(adInfo));
                                }
                                // Install starts right away. The notification below offers the
                                // same install again through DownloadReceiver if the user
                                // dismisses the first prompt.
                                ApkUtil.install(getBaseContext(), downloadFile.getAbsolutePath());
                                if (RewardVideoAdManager.isValidAd(adInfo)) {
                                    notificationBuilder.setContentTitle(adInfo.nativeAd.linkInfo.appName)
                                            .setLargeIcon(HttpUtil.getCachedBitmap(adInfo.nativeAd.creatives.get(0).logoUrl, new File(getBaseContext().getCacheDir(), "ad_cache")))
                                            .setProgress(100, 100, false);
                                    notificationBuilder.setContentText(getString(R.string.ad_notification_install)).setOngoing(false).setAutoCancel(true);
                                    Intent installIntent = new Intent(getBaseContext(), DownloadReceiver.class);
                                    installIntent.setAction(ACTION_INSTALL);
                                    installIntent.putExtra("slotId", adInfo.source);
                                    installIntent.putExtra("uuid", adInfo.uuid);
                                    installIntent.putExtra("filePath", adInfo.title);
                                    installIntent.putExtra("downloadUrl", adInfo.nativeAd.linkInfo.url);
                                    installIntent.putExtra("extraInfo", adInfo.extraInfo);
                                    PendingIntent installPendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, installIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                    notificationBuilder.setContentIntent(installPendingIntent);
                                    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                                }
                                if (resultReceiver != null) {
                                    Bundle b = new Bundle();
                                    b.putLong("currBytes", 0L);
                                    // For DOWNLOAD_COMPLETE, the real byte count goes in
                                    // "totalBytes" and currBytes is 0. DownloadResultReceiver
                                    // passes totalBytes to onComplete.
                                    b.putLong("totalBytes", readedBytes);
                                    b.putString("fileName", packageName);
                                    b.putString("appName", appName);
                                    resultReceiver.send(DOWNLOAD_COMPLETE, b);
                                }
                            } catch (Exception e) {
                                // getMessage can be null, so an empty string stands in for the
                                // report and the log line.
                                String errorMsg = e.getMessage() == null ? "" : e.getMessage();
                                if (RewardVideoAdManager.isValidAd(adInfo)) {
                                    notificationBuilder.setContentTitle(adInfo.nativeAd.linkInfo.appName)
                                            .setLargeIcon(HttpUtil.getCachedBitmap(adInfo.nativeAd.creatives.get(0).logoUrl, new File(getBaseContext().getCacheDir(), "ad_cache")))
                                            .setProgress(-1, 0, false);
                                    notificationBuilder.setContentText(getString(R.string.ad_notification_download_failed)).setOngoing(false);
                                    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                                }
                                if (resultReceiver != null) {
                                    Bundle b = new Bundle();
                                    b.putLong("currBytes", 0L);
                                    b.putLong("totalBytes", 0L);
                                    b.putString("fileName", packageName);
                                    b.putString("appName", appName);
                                    resultReceiver.send(DOWNLOAD_FAILED, b);
                                }
                                // Any exception in the transfer ends up here. That includes a bad
                                // URL, I/O errors, a missing Location header, and failures inside
                                // the notification or install calls.
                                ReportEvents.reportAdError(adInfo, 60010, errorMsg);
                                Log.e("DownloadService", "downloading " + downloadUrl + " failed : " + errorMsg);
                            } finally {
                                // After a successful rename the ".tmp" file no longer exists. So
                                // this only removes partial data left by a failed or aborted
                                // transfer.
                                if (tmpFile.exists()) {
                                    tmpFile.delete();
                                }
                                try {
                                    if (os != null) {
                                        os.close();
                                    }
                                    if (downloadStream != null) {
                                        downloadStream.close();
                                    }
                                } catch (Exception e) {
                                    //hide this exception
                                }
                                if (connection != null) {
                                    connection.disconnect();
                                }
                                // The uuid is removed on every exit path of the try block, so a
                                // later intent for the same ad can start a new attempt.
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(adInfo.uuid);
                                }
                            }
                        }
                    }).start();
                }
            }
            // This event is sent for every non-null intent, whichever branch ran, and it is sent
            // before any started download finishes.
            ReportHandler.onEvent("download_service_start", ReportEvents.buildAdParams(adInfo));
        }
    }

    /**
     * This class converts result codes and bundles sent by the download thread into
     * DownloadCallback calls. It runs them on the Handler given to the constructor.
     */
    public static class DownloadResultReceiver extends ResultReceiver {

        private DownloadCallback callback;

        public DownloadResultReceiver(Handler handler, DownloadCallback callback) {
            super(handler);
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (callback != null) {
                // A null bundle yields zero counts and empty strings, so the callback still runs
                // with defined values.
                long currBytes = resultData == null ? 0L : resultData.getLong("currBytes");
                long totalBytes = resultData == null ? 0L : resultData.getLong("totalBytes");
                String fileName = resultData == null ? "" : resultData.getString("fileName");
                String appName = resultData == null ? "" : resultData.getString("appName");
                if (resultCode == DOWNLOAD_START) {
                    callback.onStart(totalBytes, fileName, appName);
                } else if (resultCode == DOWNLOAD_PROGRESS) {
                    callback.onProgress(currBytes, totalBytes);
                } else if (resultCode == DOWNLOAD_COMPLETE) {
                    callback.onComplete(totalBytes, fileName, appName);
                } else {
                    // Every other code, DOWNLOAD_FAILED included, goes to onFailed.
                    callback.onFailed(fileName, appName);
                }
            }
        }
    }

    /**
     * For onComplete, totalBytes holds the number of bytes actually read. onStart may receive -1
     * when the server did not send a length.
     */
    public static interface DownloadCallback {
        void onStart(long totalBytes, String fileName, String appName);

        void onProgress(long currBytes, long totalBytes);

        void onComplete(long totalBytes, String fileName, String appName);

        void onFailed(String fileName, String appName);
    }

    /**
     * This receiver handles taps on the finished-download notification, which the service
     * broadcasts with ACTION_INSTALL and the ad's extras.
     */
    public static class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !ACTION_INSTALL.equals(intent.getAction())) {
                return;
            }
            String slotId = intent.getStringExtra("slotId");
            String uuid = intent.getStringExtra("uuid");
            String filePath = intent.getStringExtra("filePath");
            String downloadUrl = intent.getStringExtra("downloadUrl");
            String extraInfo = intent.getStringExtra("extraInfo");
            // Install only runs for a non-empty path that resolves inside ad_cache. The
            // "notification_click" event is reported either way.
            if (!TextUtils.isEmpty(filePath) && isInDownloadDir(context, filePath)) {
                ApkUtil.install(context, filePath);
            }
            Map<String, Object> params = new HashMap<>();
            params.put("slot_id", slotId);
            params.put("uuid", uuid);
            params.put("file_path", filePath);
            params.put("download_url", downloadUrl);
            params.put("adx_info", extraInfo);
            ReportHandler.onEvent("notification_click", params);
        }

        /**
         * Both paths are made canonical, which resolves ".." segments and symbolic links before
         * the prefix is compared. Any IOException while resolving returns false.
         */
        private static boolean isInDownloadDir(Context context, String filePath) {
            try {
                File baseDir = new File(context.getExternalCacheDir(), "ad_cache").getCanonicalFile();
                File file = new File(filePath).getCanonicalFile();
                // The added separator means "/x/ad_cache/a.apk" passes, while "/x/ad_cache2/a.apk"
                // and the directory "/x/ad_cache" itself do not.
                return file.getPath().startsWith(baseDir.getPath() + File.separator);
            } catch (IOException e) {
                return false;
            }
        }
    }

    @Override
    public void onDestroy() {
        // This undoes the registration made in onCreate.
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }
}
