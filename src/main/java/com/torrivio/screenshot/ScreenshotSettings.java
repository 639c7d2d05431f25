/*
 * Reads and writes app settings in the default SharedPreferences through static methods, one
 * getter and setter pair per key. Getters fall back to fixed defaults when a key was never
 * written: notification shown, review prompt on, capture off, zero saved shots, empty save
 * directory and -1 for both icon coordinates. Setters use commit, so each write is finished when
 * the method returns. initSaveDirIfNeeded builds on saveDir and setSaveDir to fill in a default
 * folder once.
 */
package com.torrivio.screenshot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

public class ScreenshotSettings {
	private static final String ICON_Y = "icon_y";
	private static final String ICON_X = "icon_x";
	private static final String SAVE_DIR = "save_dir";
	private static final String FIRST_START = "first_start";
	private static final String PROMPT_REVIEW = "prompt_review";
	private static final String SAVE_SHOT_COUNT = "save_shot_count";
	private static final String SHOW_NOTIFICATION = "show_notification";
	private static final String SCREENSHOT_ON = "screenshot_on";
	
	public static boolean showNotification(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// True when never set, so a fresh install shows the notification.
		return sp.getBoolean(SHOW_NOTIFICATION, true);
	}

	public static void setShowNotification(Context context, boolean show) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// commit writes synchronously; its success flag is ignored.
		sp.edit().putBoolean(SHOW_NOTIFICATION, show).commit();
	}

	public static void setSaveShotCount(Context context, int count) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putInt(SAVE_SHOT_COUNT, count).commit();
	}
	
	public static int saveShotCount(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Zero until setSaveShotCount is first called.
		int count = sp.getInt(SAVE_SHOT_COUNT, 0);
		return count;
	}
	
	public static void setPromptReview(Context context, boolean prompt) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(PROMPT_REVIEW, prompt).commit();
	}
	
	public static boolean promptReview(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean prompt = sp.getBoolean(PROMPT_REVIEW, true);
		return prompt;
	}
	
	// Returns true only on the first call, then clears the flag
	public static boolean firstStart(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean firstStart = sp.getBoolean(FIRST_START, true);
		// Written on every call, so the stored value stays false after the first call.
		sp.edit().putBoolean(FIRST_START, false).commit();
		return firstStart;
	}
	
	/**
	 * Only fills the value when it is empty and external storage is mounted; otherwise saveDir
	 * keeps returning "", which callers must handle.
	 */
	public static void initSaveDirIfNeeded(Context context) {
		String dir = saveDir(context);
		if (dir == null || dir.length() == 0) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
				// Keeps the trailing slash so callers can append a file name directly.
				setSaveDir(context, sd + "/easyscreenshots/");
			}
		}
	}
	
	public static String saveDir(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		String dir = sp.getString(SAVE_DIR, "");
		return dir;
	}
	
	public static void setSaveDir(Context context, String dir){
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putString(SAVE_DIR, dir).commit();
	}

	public static int iconX(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// -1 means no icon position has been stored yet; iconY uses the same marker.
		int x = sp.getInt(ICON_X, -1);
		return x;
	}

	public static int iconY(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		int y = sp.getInt(ICON_Y, -1);
		return y;
	}

	public static void setIconX(Context context, int x) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putInt(ICON_X, x).commit();
	}

	public static void setIconY(Context context, int y) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putInt(ICON_Y, y).commit();
	}
	
	public static boolean screenshotOn(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Off by default, which also keeps the service from showing the icon on COMMAND_SHOW_ICON.
		boolean ret = sp.getBoolean(SCREENSHOT_ON, false);
		return ret;
	}

	public static void setScreenshotOn(Context context, boolean isOn) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(SCREENSHOT_ON, isOn).commit();
	}
}
