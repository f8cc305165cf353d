/*
 * Collects device, network, app and location data once per process into a lazily created
 * singleton, and builds a request signature through a native method. The holder's constructor
 * calls `collectDeviceInfo` with `WNAdSdk.getContext()`, so if the SDK is not initialized when
 * `getInstance` is first called, the single instance keeps its default values for good.
 * Identifiers are gathered in order: telephony id, wifi MAC, Android id, then a UUID derived from
 * them and persisted. The OAID is resolved later on a background thread. `getSign` passes these
 * identifiers and the caller's arguments to native code and turns the returned hex text into a
 * URL-style Base64 string.
 */
package com.pelridex.sdk.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.pelridex.sdk.BuildConfig;
import com.pelridex.sdk.WNAdSdk;
import com.pelridex.sdk.ad.utils.OaidHelper;
import com.pelridex.sdk.ad.utils.OaidServiceConnection;
import com.pelridex.sdk.ad.utils.SpHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The static block loads the native library when the class is first initialized. If loading fails,
 * Java throws an `UnsatisfiedLinkError` there, before any method can run.
 */
@SuppressWarnings("DefaultFileTemplate")
public class SdkInfo {
    static {
        //加载方法在别的库中，所以要先加载.so文件
        System.loadLibrary("admob");

    }

    /**
     * Implemented in the loaded native library. `getSign` is the caller and passes its arguments
     * in exactly this parameter order.
     */
    public static native String stringFromJNI(Context context,String ak,String pkg,String uuid,String imei,String mac, String androidId, String channel, String version, String extra);

    // 是否收集过
    private static boolean sInfoCollected = false;

    /**
     * Used only as a monitor by `getInstalledPackageNames`.
     */
    private Object lock = new Object();
    /**
     * Empty until the background thread started in `collectDeviceInfo` assigns it; a later service
     * callback may also overwrite it.
     */
    public String oaid = "";

    /**
     * Null until collection succeeds; in that state `getDeviceId` returns "device_id_not_init".
     */
    private UUID deviceUuid = null;
    public String deviceId = "";
    private String macAddress = "";
    public String androidId = "";
    //约定 网络接入配置 0=未知,1=中国移动,2=中国联通,3=中国电信,4=中国广电
    public int operatorType;
    /**
     * Holds "unknown" until a network interface with a hardware address is found.
     */
    private String networkMac = "unknown";
    private String serialNumber = "unknown";

    public String cpuInfo = "";
    public String cpuCoreCount = "";
    public String totalMemory = "";
    public String totalStorage = "";
    public String availableStorage = "";
    private String screenResolution = "";

    //conf info
    public String packageName;
    public String appName;
    public String versionName;
    private int versionCode;

    public List<String> installedPackages;
    public String latitude;
    public String longitude;
    public String geoAccuracy;
    public String geoTime;

    /**
     * Replaced during collection by the "http.agent" system property, which is null when that
     * property is not set.
     */
    public String userAgent = "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.1; WOW64; Trident/6.0)";

    private SdkInfo() {
        // Runs only once, from the holder, when `getInstance` is first called.
        collectDeviceInfo(WNAdSdk.getContext());
    }

    public static SdkInfo getInstance() {
        return SdkInstanceHolder.instance;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    @SuppressWarnings("HardCodedStringLiteral")
    @SuppressLint({"HardwareIds", "ObsoleteSdkInt"})
    private void collectDeviceInfo(Context context) {
        // The flag is set only after the null-context check, yet the singleton is never rebuilt,
        // so a first call without a context leaves every field at its default.
        if (null == context || sInfoCollected) {
            return;
        }
        sInfoCollected = true;

        // collect http.agent
        userAgent = System.getProperty("http.agent");

        TelephonyManager tm;
        try {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Compares the start of the SIM operator code; an empty code matches no branch. A null
            // `tm` throws here, the catch handles it and `deviceId` stays "".
            String simOperator = tm.getSimOperator();
            //约定 网络接入配置 0=未知,1=中国移动,2=中国联通,3=中国电信,4=中国广电
            if (simOperator.startsWith("46000") || simOperator.startsWith("46002") || simOperator.startsWith("46004") || simOperator.startsWith("46007") || simOperator.startsWith("46008")) {
                //中国移动
                operatorType = 1;
            } else if (simOperator.startsWith("46001") || simOperator.startsWith("46006") || simOperator.startsWith("46009")){
                //中国联通
                operatorType = 2;
            }else if (simOperator.startsWith("46003") || simOperator.startsWith("46005") || simOperator.startsWith("46011")){
                //中国电信
                operatorType = 3;
            }else if (simOperator.startsWith("46020")){
                //中国广电
                operatorType = 4;
            }
            // Without phone-state permission this call throws a `SecurityException`; the catch
            // below handles it and `deviceId` keeps "".
            deviceId = (tm.getDeviceId() == null ? "" : tm.getDeviceId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // May become null if the platform returns no address; `getMacAddress` maps that to "".
            macAddress = wifiInfo.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each helper catches its own read errors and returns "unknow" or "" instead of throwing.
        cpuInfo = getCpuInfo();
        cpuCoreCount = getCpuCoreCount();
        totalMemory = getTotalMemory();
        totalStorage = getTotalStorage(context);
        availableStorage = getAvailableStorage(context);

        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            screenResolution = width + "x" + height;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            try {
                SpHelper.init(context);
                // A stored id always wins, so once written the UUID stays the same across
                // launches.
                String uuid = SpHelper.getString("pelridex_device_id", null);
                if (uuid != null) {
                    deviceUuid = UUID.fromString(uuid);
                } else {
                    if (!TextUtils.isEmpty(deviceId) && !"000000000000000".equals(deviceId)) {
                        // Builds a name-based UUID from the telephony id plus the MAC. The two
                        // listed results are replaced with a random UUID.
                        byte[] byteSource = (deviceId + macAddress).getBytes("utf8");
                        deviceUuid = UUID.nameUUIDFromBytes(byteSource);
                        if ("4ba36d23-a78c-3393-b490-0ef38019d8ff".equals(deviceUuid.toString())) {
                            deviceUuid = UUID.randomUUID();
                        } else if ("a739e25e-1b02-3ac2-89d8-f5d10fbc8856".equals(deviceUuid.toString())) {
                            deviceUuid = UUID.randomUUID();
                        }
                    } else {
                        // Reached when the telephony id is empty or equals the listed all-zero
                        // value. The Android id is used instead, except for the one listed value,
                        // which gets a random UUID.
                        String ANDROID_ID = "9774d56d682e549c";
                        if (ANDROID_ID.equals(androidId)) {
                            deviceUuid = UUID.randomUUID();
                        } else {
                            // A null `androidId` or `macAddress` is joined into the string as the
                            // text "null".
                            byte[] byteSource = (androidId + macAddress).getBytes("utf8");
                            deviceUuid = UUID.nameUUIDFromBytes(byteSource);
                        }
                    }
                }

                // This specific result is also replaced with a random UUID before it is saved.
                if ("d41d8cd9-8f00-3204-a980-0998ecf8427e".equals(deviceUuid.toString())) {
                    deviceUuid = UUID.randomUUID();
                }

                SpHelper.init(context);
                // Saved so that later runs take the stored-id branch, which keeps even a random
                // UUID stable across launches.
                SpHelper.putString("pelridex_device_id", deviceUuid.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (Build.VERSION.SDK_INT >= 26) {
                // Without permission, `Build.getSerial` throws on API 26 and above. The outer
                // catch then skips the network-interface scan, so `networkMac` stays "unknown".
                serialNumber = Build.getSerial();
            } else {
                serialNumber = Build.SERIAL;
            }
            try {
                // Every interface that has a hardware address overwrites `networkMac`, so the last
                // one enumerated wins.
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    byte[] addr = networkInterface.getHardwareAddress();
                    if (addr == null || addr.length == 0) {
                        continue;
                    }
                    StringBuilder builder = new StringBuilder();
                    for (byte b : addr) {
                        // Formats each byte as two uppercase hex digits; for example bytes 0x0A,
                        // 0x1B give "0A:1B:", then "0A:1B", and finally "0A1B" once the colons are
                        // removed.
                        builder.append(String.format("%02X:", b));
                    }
                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    networkMac = builder.toString();
                    networkMac = networkMac.replaceAll(":", "");
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //collect conf info
        try {
            // If this block throws, the fields after the failing call stay null, and the exception
            // is swallowed.
            packageName = context.getPackageName();
            appName = String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }

        try {
            SpHelper.init(context);
            // Reads location values stored under these keys elsewhere, using "" for any key that
            // is missing.
            latitude = SpHelper.getString("lat", "");
            SpHelper.init(context);
            longitude = SpHelper.getString("lon", "");
            SpHelper.init(context);
            geoAccuracy = SpHelper.getString("geo_accuracy", "");
            SpHelper.init(context);
            geoTime = SpHelper.getString("geo_time", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keeps only packages without the system flag.
        installedPackages = getInstalledPackageNames(context);

        // Looks up the OAID off the calling thread in three steps. It first takes the cached key,
        // then asks `OaidHelper.fetchOaid`, and last binds a service whose callback fills `oaid`
        // later.
        new Thread(new Runnable() {
            @SuppressWarnings("IfCanBeSwitch")
            @Override
            public void run() {
                SpHelper.init(context);
                // This key differs from the "pelridex_app_oaid" key that WNAdSdk.setOaid writes
                // and getOaid reads.
                oaid = SpHelper.getString("pelridex_sdk_oaid", "");
                if (TextUtils.isEmpty(oaid)) {
                    oaid = OaidHelper.fetchOaid(context);
                    if (!TextUtils.isEmpty(oaid)) {
                        SpHelper.init(context);
                        SpHelper.putString("pelridex_sdk_oaid", oaid);
                    } else {
                        // fall back to the Huawei open id service
                        OaidHelper.Callback oaidResult = new OaidHelper.Callback() {
                            @Override
                            public void onResult(String oaid) {
                                SdkInfo.this.oaid = oaid;
                                if (!TextUtils.isEmpty(SdkInfo.this.oaid)) {
                                    SpHelper.init(context);
                                    SpHelper.putString("pelridex_sdk_oaid", SdkInfo.this.oaid);
                                }
                            }
                        };
                        // The callback stores a non-empty result under the same key, so the next
                        // launch finds it in the first step.
                        Intent intent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE");
                        intent.setPackage("com.huawei.hwid");
                        context.bindService(intent, new OaidServiceConnection(oaidResult), Context.BIND_AUTO_CREATE);
                    }
                }
            }
        }).start();
    }

    /**
     * 获取CPU型号
     */
    private static String getCpuInfo() {
        // Reads only the first line of /proc/cpuinfo and keeps the text after the first colon and
        // its following whitespace; for example "model name : X" gives "X".
        String line = "";
        // The second slot holds the "unknow" default that is returned when the file cannot be
        // read.
        String[] cpuInfo = {"", "unknow"};
        String[] fields;
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            line = reader.readLine();
            reader.close();
            fields = line.split(":\\s+", 2);
            cpuInfo[1] = fields[1];
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cpuInfo[1];
    }

    /**
     * CPU核心数
     */
    private String getCpuCoreCount() {
        try {
            // Counts entries whose whole name is "cpu" followed by digits, so cpu0 to cpu7 give
            // "8" while names such as cpufreq are left out.
            File dir = new File("/sys/devices/system/cpu/");

            File[] files = dir.listFiles(new CpuDirFilter());
            // `listFiles` returns null when the directory cannot be listed; the resulting
            // exception is caught and "unknow" is returned.
            return files.length + "";
        } catch (Exception e) {
            e.printStackTrace();
            return "unknow";
        }


    }

    /**
     * 过滤 CPU 目录
     */
    @SuppressWarnings("Convert2Diamond")
    final class CpuDirFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            // `Pattern.matches` needs the entire name to match, not just a prefix.
            if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                return true;
            }
            return false;
        }
    }

    /**
     * 总内存大小 (GB)
     */
    private static String getTotalMemory() {
        String line;
        String[] fields;
        String memTotal;
        try {
            // Worked example: a first line "MemTotal: 3882000 kB" gives fields[1] = "3882000".
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8 * 1024);
            line = reader.readLine();

            fields = line.split("\\s+");
            memTotal = fields[1];
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "unknow";
        }

        int memGb = 0;
        if (memTotal != null) {
            // The value is in kB, so dividing by 1024*1024 gives GB, rounded up; 3882000 / 1048576
            // ≈ 3.70, which becomes "4GB".
            memGb = (int) Math.ceil(Float.valueOf(memTotal) / (1024 * 1024));
        }
        return memGb + "GB";
    }

    /**
     * 总存储大小
     */
    private static String getTotalStorage(Context context) {
        String totalStr;
        try {
            // Adds the data partition and, when it is mounted, external storage, each computed as
            // block size times block count in long arithmetic.
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            long blockSize = statFs.getBlockSizeLong();
            long totalBlocks = statFs.getBlockCountLong();
            long totalSize = blockSize * totalBlocks;

            long totalSdcardSize = 0;
            if (isExternalStorageMounted()) {
                File path = Environment.getExternalStorageDirectory();
                statFs = new StatFs(path.getPath());
                blockSize = statFs.getBlockSizeLong();
                totalBlocks = statFs.getBlockCountLong();
                totalSdcardSize = blockSize * totalBlocks;
            }

            //Formatter中 fileSize 类型是 long ，如果用int，会导致溢出
            totalStr = Formatter.formatFileSize(context, totalSize + totalSdcardSize);
        } catch (Exception e) {
            totalStr = "";
        }

        return totalStr;
    }

    /**
     * 可使用存储大小
     */
    private static String getAvailableStorage(Context context) {
        String availableStr;
        try {
            // Same combination as the total, but using available blocks, so the result is free
            // space rather than capacity.
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            long availableBlocks = statFs.getAvailableBlocksLong();
            long blockSize = statFs.getBlockSizeLong();
            long availableSize = blockSize * availableBlocks;

            long availableSdcardSize = 0;
            if (isExternalStorageMounted()) {
                File path = Environment.getExternalStorageDirectory();
                statFs = new StatFs(path.getPath());
                availableSdcardSize = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
            }
            availableStr = Formatter.formatFileSize(context, availableSize + availableSdcardSize);
        } catch (Exception e) {
            availableStr = "";
        }
        return availableStr;
    }

    public final String getMacAddress() {
        // Returns "" for a null address; otherwise the colons are stripped, so "aa:bb" becomes
        // "aabb".
        if (macAddress == null) {
            return "";
        }
        return macAddress.replaceAll(":", "");
    }

    private static boolean isExternalStorageMounted() {
        boolean flag = false;
        try {
            // Any exception while reading the state counts as not mounted.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                flag = true;
            }
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    public static String getOaid() {
        // Reads the value stored by `WNAdSdk.setOaid`; any exception here makes the method return
        // "".
        try {
            SpHelper.init(WNAdSdk.getContext());
            return SpHelper.getString("pelridex_app_oaid", "");
        } catch (Exception e){
            return "";
        }

    }

    public final String getDeviceId() {
        try {
            // A null `deviceUuid` throws here, and the catch returns the sentinel string instead.
            return deviceUuid.toString();
        } catch (Exception e) {
            return "device_id_not_init";
        }
    }

    public final String getUserAgent() {
        try {
            StringBuffer sb = new StringBuffer();
            final int size = userAgent.length();
            char c;
            for (int i = 0; i < size; i++) {
                c = userAgent.charAt(i);
                if (c > 31 && c < 127) {
                    sb.append(c);
                } else {
                    sb.append(String.format("\\u%04x", (int) c));
                }
            }
            return sb.toString();
        } catch (Exception e) {
            // When `userAgent` is null, the length call throws and the same null is returned.
            return userAgent;
        }
    }

    private List<String> getInstalledPackageNames(Context context) {
        List<String> nameList = new ArrayList<>();
        // Holds `lock` for the whole query; the inner monitor is a fresh local object.
        synchronized (lock) {
            Object appStateManager = new Object();

            synchronized (appStateManager) {
                List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);

                for (int i = 0; i < packageInfoList.size(); i++) {
                    PackageInfo packageInfo = packageInfoList.get(i);
                    // A package is kept only when its `FLAG_SYSTEM` bit is clear, so apps the user
                    // installed are listed by package name.
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        nameList.add(packageInfo.packageName);
                    }
                }
            }
        }
        return nameList;
    }

    /**
     * The JVM creates the instance when the holder class is first initialized, which happens once
     * and is thread-safe.
     */
    static final class SdkInstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static SdkInfo instance = new SdkInfo();
    }


    @SuppressWarnings("all")
    public final String getSign(Context context, String aid, String pn, String apd) {
        // A null `aid` becomes "", while the other null entries below become the text "null".
        // `apd` is passed through unchanged.
        if (aid == null) aid = "";

        String ss = "";
        try {

            // The order must follow the native parameters. Both the derived UUID (`getDeviceId()`)
            // and the telephony id (`deviceId`) are included.
            String[] arrStr = new String[]{aid, pn, getDeviceId(), deviceId, getMacAddress(), androidId, WNAdSdk.getChannel(), BuildConfig.VERSION_NAME};
            int size = arrStr.length;
            for (int i = 0; i < size; i++) {
                if (arrStr[i] == null) arrStr[i] = "null";
            }
            ss = stringFromJNI(context, arrStr[0], arrStr[1], arrStr[2], arrStr[3], arrStr[4], arrStr[5], arrStr[6], arrStr[7], apd);

            // Left-pads with zeros to at least 32 characters; a 30-character result gets two
            // leading zeros. A null native result throws here and ends in "".
            while (ss.length() < 32) {
                ss = "0" + ss;
            }

            String str = ss;
            // Two hex characters make one byte, so 32 characters give 16 bytes.
            byte[] signBytes = new byte[str.length() / 2];
            char[] chars = str.toCharArray();
            // hex digits of the current byte; a non-hex char keeps the previous value
            int[] nibbles = new int[2];
            // With an odd length, the inner loop reads past the end, and the catch then makes the
            // method return "".
            for (int i = 0, j = 0; i < chars.length; i += 2, j++) {
                for (int k = 0; k < 2; k++) {
                    char ch = chars[i + k];
                    if (ch >= '0' && ch <= '9') {
                        nibbles[k] = ch - '0';
                    } else if (ch >= 'A' && ch <= 'F') {
                        nibbles[k] = ch - 'A' + 10;
                    } else if (ch >= 'a' && ch <= 'f') {
                        nibbles[k] = ch - 'a' + 10;
                    }
                }
                // The first digit becomes the high four bits and the second the low four; for
                // example "a5" gives 0xA5.
                nibbles[0] = (nibbles[0] & 0xf) << 4;
                nibbles[1] &= 0xf;
                signBytes[j] = (byte) (nibbles[0] | nibbles[1]);
            }
            // Produces single-line Base64 with no trailing padding; 16 bytes encode to 22
            // characters.
            str = Base64.encodeToString(signBytes, Base64.NO_PADDING | Base64.NO_WRAP);
            // Replaces '+' with the character built from the first byte string, replaces the
            // character from the second with '_', and removes the character from the third.
            str = str.replaceAll("\\+", new String(new byte[]{0x2D})).replaceAll(new String(new byte[]{0x2F}), "_").replaceAll(new String(new byte[]{0x3D}), "");
            return str;

        } catch (Throwable e) {

        }
        // Reached after any `Throwable`, including errors raised by the native call.
        return "";
    }
}
