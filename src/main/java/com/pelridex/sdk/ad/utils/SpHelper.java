package com.pelridex.sdk.ad.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class SpHelper {

	private static SpHelper instance;
	public static SharedPreferences preferences;

	/**
	 * Must run before any static accessor. Until then preferences is null and the synchronized
	 * blocks throw. Only the first context is used, and later calls return the same instance.
	 */
	public synchronized static SpHelper init(Context context) {
		if (instance == null) {
			instance = new SpHelper(context);
		}
		return instance;
	}

	private SpHelper(Context context) {
		preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 * 保存用户配置
	 */
	public static void putString(String key, String value) {
		synchronized (preferences) {
			// commit writes to disk synchronously and blocks the caller.
			preferences.edit().putString(key, value).commit();
		}
	}

	/**
	 * 根据Key获取配置信息
	 */
	public static String getString(String key, String defValue) {
		synchronized (preferences) {
			String value = preferences.getString(key, defValue);
			return value;
		}
	}

	public static long getLong(String key) {
		synchronized (preferences) {
			long value = preferences.getLong(key, 0L);
			return value;
		}
	}


}
