package com.pelridex.sdk.ad.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class NetworkUtil {

    /**
     * Return values of getConnectionType. 0 means none or unknown, and 5 is used for NR without a
     * named constant. These fields are not final, so assigning them changes what the method
     * returns.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_2G = 2;
    public static int TYPE_3G = 3;
    public static int TYPE_4G = 4;
    private static int TIMEOUT_MS = 3000;

    /*
     * 获取手机网络状态
     * 依赖android.permission.ACCESS_NETWORK_STATE权限
     */
    @SuppressLint("MissingPermission")
    public static int getConnectionType(Context context) {
        // Returns 0 when disconnected, on networks that are neither wifi nor mobile, and for
        // mobile subtypes not listed. Needs a non-null context and the network state permission.
        // The subtype is read from the mobile network info, not from the active one.
        int result = 0;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            String typeName = activeNetInfo.getTypeName();
            if (typeName.equalsIgnoreCase("WIFI")) {
                result = TYPE_WIFI;
            } else if (typeName.equalsIgnoreCase("MOBILE")) {
                NetworkInfo mobileNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mobileNetInfo != null) {
                    switch (mobileNetInfo.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                            switch (mobileNetInfo.getSubtype()) {
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                case TelephonyManager.NETWORK_TYPE_IDEN:
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                    result = TYPE_2G;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                    result = TYPE_3G;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                    result = TYPE_4G;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_NR:
                                    result = 5;
                                    break;
                            }
                            break;
                        default:
                            result = 0;
                            break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 判断网络是否连接
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context, a missing service or any throwable gives false.
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                return info != null && info.isConnected();
            } else {
                return false;
            }
        } catch (Throwable th) {
        }
        return false;
    }
}
