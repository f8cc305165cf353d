/*
 * Runs device setup in a fixed order. First it stores a last-known location, if one is available,
 * in SpHelper. Then it triggers SdkInfo.getInstance(), so that SdkInfo's collection starts only
 * after those values have been written.
 */
package com.pelridex.sdk.ad.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.pelridex.sdk.ad.SdkInfo;

public final class DeviceInitializer {

    /**
     * Stores the last known location under the keys SdkInfo reads, then starts SdkInfo's
     * one-time collection.
     */
    @SuppressLint("MissingPermission")
    public static void initialize(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // GPS is tried first. The loop breaks on the first provider that has a fix, so a
            // network fix never overwrites a GPS one. If neither provider has a fix, nothing is
            // written.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    // SpHelper is initialised here only when there is a location to store.
                    SpHelper.init(context);
                    SpHelper.putString("lat", String.valueOf(location.getLatitude()));
                    SpHelper.putString("lon", String.valueOf(location.getLongitude()));
                    SpHelper.putString("geo_accuracy", String.valueOf(location.getAccuracy()));
                    SpHelper.putString("geo_time", String.valueOf(location.getTime()));
                    break;
                }
            }
        } catch (SecurityException e) {
            // no location permission: SdkInfo reads empty strings
        }
        // Runs whether or not a location was found, including after a SecurityException, and
        // always after any location writes above.
        SdkInfo.getInstance();
    }
}
