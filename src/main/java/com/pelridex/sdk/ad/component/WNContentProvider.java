/*
 * Serves as a cross-process drop box with one operation. The static call helper sends a Bundle
 * through a ContentResolver. The provider's call override then runs in the provider's own process,
 * reads the serialized AdCacheEntry stored under "ad", and hands it to
 * RewardVideoAdManager.cacheAd. The query, insert, update, delete and getType methods do nothing
 * and return null or 0. onCreate returns true so the provider is marked as started.
 */
package com.pelridex.sdk.ad.component;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.pelridex.sdk.ad.RewardVideoAdManager;
import com.pelridex.sdk.ad.model.AdCacheEntry;

/**
 * Caches a loaded ad in the provider's process, so the ad is reachable when the SDK runs in
 * several processes.
 */
public class WNContentProvider extends ContentProvider {

    public static Bundle call(ContentResolver resolver, Uri uri, String method, String arg, Bundle extras) {
        return resolver.call(uri, method, arg, extras);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any other method name is ignored. In every case the caller gets null back, so the caller
        // cannot learn from the reply whether the ad was cached.
        if ("method_cache_reward_video_ad".equals(method)) {
            // A Bundle from another process reads its Serializable with this class loader.
            extras.setClassLoader(AdCacheEntry.class.getClassLoader());
            RewardVideoAdManager.cacheAd((AdCacheEntry) extras.getSerializable("ad"));
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
