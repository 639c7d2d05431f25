/*
 * Keeps the time the app wall was last shown as a long under one key in the default shared
 * preferences; the stored value is whatever the caller passes.
 */
package com.cyvelor.common.appwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppWallSettings {
	private static final String LAST_APP_WALL_SHOW_TIME = "last_app_wall_show_time";

	// 0 when the app wall was never shown
	public static long getLastAppWallShowTime(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getLong(LAST_APP_WALL_SHOW_TIME, 0);
	}

	public static void setLastAppWallShowTime(Context context, long time) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// commit() writes to disk before returning, so it blocks the calling thread until the new
		// time is saved.
		sp.edit().putLong(LAST_APP_WALL_SHOW_TIME, time).commit();
	}
}
