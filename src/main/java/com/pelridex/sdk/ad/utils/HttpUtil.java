package com.pelridex.sdk.ad.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.pelridex.sdk.WNAdSdk;
import com.pelridex.sdk.ad.SdkInfo;
import com.pelridex.sdk.ad.widget.GifView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for config and ad requests, event reporting, URL pings and the image and video
 * file cache. All network and disk work runs on one shared pool, and listener callbacks are posted
 * to the main thread.
 */
public class HttpUtil {

    /************************************************************
     * 网络请求
     ************************************************************/

    public interface RequestListener {
        void onSucceed(String result);
        void onFailed(int code, String result);
    }

    /**
     * Getting the main looper works from any thread, so this can be created when the class first
     * loads.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by every request, ping and download. At most five run at once and the rest wait in
     * the queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(5);

    /**
     * A config request sends an empty slot id and slot type 0, and carries the caller's SDK
     * version in the body.
     */
    public static void config(String url, String sdkVersion, RequestListener listener) {
        postRequest(url, "", 0, sdkVersion, listener);
    }

    /**
     * The system property pelridex.ad.url can override the endpoint. Ad requests always use slot
     * type 3.
     */
    public static void requestAd(String slotId, RequestListener listener) {
        String url = System.getProperty("pelridex.ad.url", "http://ads.example/v2/request");
        postRequest(url, slotId, 3, WNAdSdk.getVersionName(), listener);
    }

    /**
     * 公共请求，配置请求与广告请求
     * @param sdkVersion 如果是配置请求，需要带SDK版本号
     * @param url 请求地址
     * @param slotId 广告位 ID，配置请求为空
     */
    private static void postRequest(final String url, final String slotId, final int slotType,
                                    final String sdkVersion,
                                    final RequestListener listener) {

        // Exactly one of onSucceed or onFailed is posted to the main thread for each call. Every
        // failure reports code -1 with the exception message, which may be null.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                // The expiry is five minutes ahead in Unix seconds. For example, a clock of
                // 1,700,000,000,000 ms gives "1700000300". The same et and nonce go into both the
                // signature and the body, so each must be created once and reused.
                final String et = String.valueOf((System.currentTimeMillis() / 1000L + 300L));
                final String nonce = UUID.randomUUID().toString();
                // The signature covers the URL, not the body.
                String sign = SdkInfo.getInstance().getSign(WNAdSdk.getContext(), url, et, nonce);

                StringBuffer response = new StringBuffer();
                try {
                    URL connectURL = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) connectURL.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept", "*/*");
                    conn.setRequestProperty("Accept-Charset", "UTF-8");
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    conn.setRequestProperty("Connection", "keep-alive");
                    conn.setRequestProperty("User-Agent", SdkInfo.getInstance().getUserAgent());
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(5 * 1000);
                    conn.setReadTimeout(5 * 1000);

                    String adRequest = buildAdRequest(slotId, slotType, sign, nonce, et, sdkVersion);
                    if(adRequest != null) {
                        OutputStream os = conn.getOutputStream();
                        os.write(adRequest.getBytes("UTF-8"));
                        os.flush();
                        os.close();
                    }
                    // The body write above has already opened the connection, so this call has no
                    // further effect.
                    conn.connect();

                    // getInputStream throws for HTTP status 400 and above, so those responses end
                    // in onFailed(-1, ...).
                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                    String line;
                    // readLine drops line breaks, so a multi-line response is joined without
                    // separators.
                    while ((line = rd.readLine()) != null) {
                        response.append(line);
                    }
                    rd.close();

                    final String resp = response.toString();

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(listener != null) {
                                listener.onSucceed(resp);
                            }
                        }
                    });
                } catch (final Exception e) {
                    final String msg = e.getMessage();
                    e.printStackTrace();

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(listener != null) {
                                listener.onFailed(-1, msg);
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * 构建广告请求
     */
    private static String buildAdRequest(String slotId, int slotType, String sign, String nonce, String et, String sdkVersion) {

        // Request fields are added to the same object that holds the device fields. If a put
        // throws, the error is printed and the partly filled object is still sent.
        JSONObject adRequest = buildDeviceInfo(sdkVersion);

        try {

            adRequest.put("api_ver", "1.0.0");
            adRequest.put("app_sign", ApkUtil.getAppSign(WNAdSdk.getContext()));
            adRequest.put("slot_id", slotId);
            adRequest.put("slot_type", slotType);
            adRequest.put("gender", "unknown");
            adRequest.put("pkg_list", new JSONArray(SdkInfo.getInstance().installedPackages));

            JSONObject location = new JSONObject();
            location.put("lat", SdkInfo.getInstance().latitude);
            location.put("lon", SdkInfo.getInstance().longitude);
            location.put("accuracy", SdkInfo.getInstance().geoAccuracy);
            location.put("time", SdkInfo.getInstance().geoTime);
            adRequest.put("location", location);

            // These three values must match the ones used to compute the signature in postRequest.
            adRequest.put("sign", sign);
            adRequest.put("nonce", nonce);
            adRequest.put("et", et);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return adRequest.toString();
    }

    /**
     * 由于配置请求与广告请求中设备信息部分相同
     * 因此把公共部分抽出来
     */
    private static JSONObject buildDeviceInfo(String sdkVersion) {

        // Shared by config and ad requests. A throwing put stops filling at that field, so later
        // keys are absent, and the object is returned anyway.
        JSONObject device = new JSONObject();

        try {
            device.put("media_name", SdkInfo.getInstance().packageName);
            device.put("app_name", SdkInfo.getInstance().appName);
            device.put("app_ver", SdkInfo.getInstance().versionName);
            device.put("app_channel", WNAdSdk.getChannel());
            device.put("app_id", WNAdSdk.getAppId());
            device.put("sdk_ver", sdkVersion);
            // dist_channel is always sent as an empty string.
            device.put("dist_channel", "");

            device.put("is_test", WNAdSdk.isDebug());
            device.put("devicetype", 4);
            device.put("os", "ANDROID");
            device.put("osv", SdkInfo.getInstance().getOsVersion());
            device.put("osv_int", Build.VERSION.SDK_INT);

            device.put("brand", SdkInfo.getInstance().getDeviceBrand());
            device.put("make", SdkInfo.getInstance().getDeviceManufacturer());
            device.put("model", SdkInfo.getInstance().getDeviceModel());
            device.put("cpu_info", SdkInfo.getInstance().cpuInfo);
            device.put("cpu_core_num", SdkInfo.getInstance().cpuCoreCount);
            device.put("total_ram", SdkInfo.getInstance().totalMemory);
            device.put("total_capacity", SdkInfo.getInstance().totalStorage);
            device.put("remain_capacity", SdkInfo.getInstance().availableStorage);

            // A null SDK context throws here. The catch below handles it, so every field from w
            // onward is left unset.
            device.put("w", WNAdSdk.getContext().getResources().getDisplayMetrics().widthPixels);
            device.put("h", WNAdSdk.getContext().getResources().getDisplayMetrics().heightPixels);
            device.put("orientation", WNAdSdk.getContext().getResources().getConfiguration().orientation);
            device.put("density", WNAdSdk.getContext().getResources().getDisplayMetrics().density);
            device.put("dpi", WNAdSdk.getContext().getResources().getDisplayMetrics().densityDpi);
            device.put("mac", SdkInfo.getInstance().getMacAddress());
            device.put("carrier", SdkInfo.getInstance().operatorType);
            device.put("connectiontype", NetworkUtil.getConnectionType(WNAdSdk.getContext()));

            device.put("androidid", SdkInfo.getInstance().androidId);

            device.put("device_id", SdkInfo.getInstance().getDeviceId());
            // imei is taken from the deviceId field, while device_id comes from getDeviceId(). In
            // the same way, oaid and sdk_oaid come from a method and a field.
            device.put("imei", SdkInfo.getInstance().deviceId);
            device.put("oaid", SdkInfo.getInstance().getOaid());

            device.put("sdk_oaid", SdkInfo.getInstance().oaid);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return device;
    }

    /**
     * Ping 上报 URL
     */
    public static void pingUrl(final String url, final String ua) {
        // Fire-and-forget GET. Failures are only logged.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                String et = String.valueOf(System.currentTimeMillis() / 1000L + 300L);
                String nonce = UUID.randomUUID().toString();
                // The signature covers the URL as given, before the query parameters below are
                // appended.
                String sign = SdkInfo.getInstance().getSign(WNAdSdk.getContext(), String.valueOf(url), et, nonce);

                // appendQueryParameter encodes each value and keeps any query the URL already has.
                Uri uri = Uri.parse(url).buildUpon()
                        .appendQueryParameter("sign", sign)
                        .appendQueryParameter("nonce", nonce)
                        .appendQueryParameter("et", et)
                        .build();

                try {
                    URL connectURL = new URL(uri.toString());
                    HttpURLConnection conn = (HttpURLConnection)connectURL.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept",
                            "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
                    conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8");
                    conn.setRequestProperty("Cache-Control", "max-age=0");
                    conn.setRequestProperty("User-Agent", ua);
                    conn.setConnectTimeout(5 * 1000);
                    conn.setReadTimeout(5 * 1000);
                    conn.connect();
                    // Reading the status makes sure the request is sent and answered before the
                    // disconnect. The value itself is ignored.
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception e) {
                    Log.e("HttpUtil", "Method pingUrl() failed");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 上报事件日志
     */
    public static void reportEvents(final List<String> eventList) {
        executor.execute(new Runnable() {

            @Override
            public void run() {

                // A null or empty list is a no-op. The check runs on the worker thread.
                if(eventList == null || eventList.size() == 0) {
                    return;
                }

                try {
                    // The system property pelridex.report.url can override the endpoint.
                    URL url = new URL(System.getProperty("pelridex.report.url", "http://report.example/sdk_report"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept", "*/*");
                    conn.setRequestProperty("Accept-Charset", "UTF-8");
                    conn.setRequestProperty("Content-Type", "application/x-gzip");
                    conn.setRequestProperty("Content-Encoding", "gzip,deflate");
                    conn.setRequestProperty("User-Agent", SdkInfo.getInstance().getUserAgent());
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(5 * 1000);
                    conn.setReadTimeout(5 * 1000);

                    JSONArray logs = new JSONArray();
                    for(int i = 0; i < eventList.size(); ++i) {
                        // Each entry must be a JSON object string. One entry that fails to parse
                        // aborts the whole batch, and nothing is sent.
                        JSONObject log = new JSONObject(eventList.get(i));
                        logs.put(log);
                    }

                    String reportStr = logs.toString();
                    if(reportStr != null) {
                        OutputStream os = conn.getOutputStream();
                        os.write(gzip(reportStr.getBytes("UTF-8")));
                        os.flush();
                        os.close();
                    }
                    conn.connect();

                    // The status only completes the request and is not checked.
                    conn.getResponseCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the gzip form of data, or data unchanged if compression throws.
     */
    private static byte[] gzip(byte[] data) {
        GZIPOutputStream gos = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            gos = new GZIPOutputStream(bos);
            gos.write(data);
            gos.flush();
            // close() finishes the deflater and writes the gzip trailer, so it must come before
            // toByteArray. Setting gos to null afterwards stops the finally block from closing it
            // again.
            gos.close();
            gos = null;
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        } finally {
            if(gos != null) {
                try {
                    gos.close();
                } catch (Exception e) {}
            }
        }
    }

    /************************************************************
     * 图片与视频缓存
     ************************************************************/

    public static void loadImage(final String imageUrl, final int defaultIcon, final ImageView imageView) {

        // Returns silently if the SDK has no context. A file name ending in ".gif" is cast to
        // GifView, so gif URLs need a GifView target.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if(WNAdSdk.getContext() == null) {
                    return;
                }

                InputStream in = null;
                OutputStream out = null;

                File dir = new File(WNAdSdk.getContext().getCacheDir(), "ad_cache");
                // The cache name is the URL's hashCode plus the text from the last dot, but only
                // when that dot falls after the last slash. For example, ".../a/b.png?v=1" gives
                // "<hash>.png?v=1", and ".../a.b/c" gives just "<hash>". URLs with equal hash
                // codes share one file.
                final String fileName = imageUrl.hashCode() + (imageUrl.lastIndexOf(".") > imageUrl.lastIndexOf("/") ? imageUrl.substring(imageUrl.lastIndexOf(".")) : "");
                final File file = new File(dir, fileName);

                if(file.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    // First pass reads bounds only. This pass then decodes with a power-of-two
                    // reduction toward a 300×600 target.
                    int sampleSize = calculateInSampleSize(options);
                    options.inSampleSize = sampleSize;
                    options.inJustDecodeBounds = false;
                    final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(fileName.toLowerCase().endsWith(".gif")) {
                                ((GifView)imageView).setResource(file);
                            } else {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                    return;
                }

                if(!dir.exists()) {
                    dir.mkdirs();
                }

                // The download goes to a .tmp file and is then renamed. A file under the final
                // name is therefore a complete download, and the .tmp file is deleted on failure.
                File tmp = new File(dir, imageUrl.hashCode() + ".tmp");

                try{
                    URL url = new URL(imageUrl);
                    URLConnection conn = url.openConnection();
                    conn.connect();
                    in = new BufferedInputStream(url.openStream(), 8192);
                    out = new FileOutputStream(tmp);
                    byte buff[] = new byte[1024];
                    int readed;
                    while((readed = in.read(buff)) != -1){
                        out.write(buff, 0, readed);
                    }
                    out.flush();
                    // A failed rename takes the catch path, which removes the .tmp file and shows
                    // the default icon.
                    if(!tmp.renameTo(file)) {
                        throw new IOException("rename " + tmp + " failed");
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    int sampleSize = calculateInSampleSize(options);
                    options.inSampleSize = sampleSize;
                    options.inJustDecodeBounds = false;
                    final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(fileName.toLowerCase().endsWith(".gif")) {
                                ((GifView)imageView).setResource(file);
                            } else {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });

                } catch (Exception e) {
                    if(tmp.exists()) {
                        tmp.delete();
                    }
                    // A defaultIcon of 0 means no fallback image is set.
                    if(defaultIcon != 0) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageResource(defaultIcon);
                            }
                        });
                    }
                    e.printStackTrace();
                } finally {
                    try{
                        if(out != null){
                            out.close();
                        }
                        if(in != null){
                            in.close();
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Synchronous lookup that uses the same naming rule as loadImage. Returns null when the file
     * is not cached. The bitmap is decoded at full size in ARGB_8888, with no downsampling.
     */
    public static Bitmap getCachedBitmap(String url, File dir) {
        final String fileName = url.hashCode() + (url.lastIndexOf(".") > url.lastIndexOf("/") ? url.substring(url.lastIndexOf(".")) : "");
        final File file = new File(dir, fileName);

        if(!file.exists()) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public static void cacheVideo(final String url, final File dir) {

        // An empty URL returns before anything is queued. A null dir is checked on the worker
        // thread.
        if(TextUtils.isEmpty(url)) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {

                if(dir == null || TextUtils.isEmpty(url)) {
                    return;
                }

                if(!dir.exists()) {
                    dir.mkdirs();
                }

                InputStream in = null;
                OutputStream out = null;

                final String fileName = url.hashCode() + (url.lastIndexOf(".") > url.lastIndexOf("/") ? url.substring(url.lastIndexOf(".")) : "");
                final File file = new File(dir, fileName);

                // A URL that is already cached is never downloaded again.
                if(file.exists()) {
                    return;
                }

                File tmp = new File(dir, url.hashCode() + ".tmp");

                try{
                    URL vURL = new URL(url);
                    URLConnection conn = vURL.openConnection();
                    conn.connect();
                    conn.getContentLength();
                    in = new BufferedInputStream(vURL.openStream(), 8192);
                    out = new FileOutputStream(tmp);
                    byte buff[] = new byte[1024];
                    int readed;
                    while((readed = in.read(buff)) != -1){
                        out.write(buff, 0, readed);
                    }
                    out.flush();
                    // Same .tmp-then-rename scheme as loadImage, but the result of the rename is
                    // not checked here.
                    tmp.renameTo(file);
                } catch (Exception e) {
                    if(tmp.exists()) {
                        tmp.delete();
                    }
                    e.printStackTrace();
                } finally {
                    try{
                        if(out != null){
                            out.close();
                        }
                        if(in != null){
                            in.close();
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Returns "" for an empty URL, the URL unchanged when nothing is cached, and otherwise the
     * absolute path of the cached file.
     */
    public static String getCachedVideoPath(File dir, String url) {

        if(TextUtils.isEmpty(url)) {
            return "";
        }

        final String fileName = url.hashCode() + (url.lastIndexOf(".") > url.lastIndexOf("/") ? url.substring(url.lastIndexOf(".")) : "");
        final File file = new File(dir, fileName);

        if(!file.exists()) {
            return url;
        } else {
            return file.getAbsolutePath();
        }
    }

    /**
     * Removes the directory itself, not just its contents, by running rm -r as a separate process.
     * exec does not wait for that process, so the files may still exist when this returns. dir
     * must not be null.
     */
    public static void clearCache(File dir) {
        if(dir.exists()) {
            String[] cmd = {"rm", "-r", dir.getPath()};
            Runtime run = Runtime.getRuntime();
            try {
                run.exec(cmd);
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Doubles the sample size while both half-dimensions stay above 300 wide and 600 high. For
     * example, 1200×2400 halves to 600×1200; a size of 2 gives 300, which is not above 300, so the
     * result is 2. Zero bounds from an unreadable file give 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options) {
        final int reqHeight = 600;
        final int reqWidth = 300;
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
