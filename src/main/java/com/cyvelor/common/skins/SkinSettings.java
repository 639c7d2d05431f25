/*
 * Stores the chosen skin as an index in the default shared preferences and maps it to per-skin
 * colours and separator drawables held in parallel arrays. Each setter reads the stored index,
 * falling back to def, and applies the matching entry to a view found by id in the activity.
 */
package com.cyvelor.common.skins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.cyvelor.common.customdialog.R;

/**
 * The skins and the one the user chose. Every call takes the skin to use until a choice is stored.
 */
public class SkinSettings {
	private static final String SKIN_INDEX = "skin_index";
	// one entry a skin: dark, blue, green
	private static final int[] TITLE_BG = { 0xFF212121, 0xFF1565C0, 0xFF2E7D32 };
	/**
	 * Each array has three entries in the same order, so a skin index must be 0, 1 or 2; any other
	 * stored or default value throws ArrayIndexOutOfBoundsException on lookup.
	 */
	private static final int[] BG = { 0xFF303030, 0xFFE3F2FD, 0xFFF1F8E9 };
	private static final int[] TITLE_TEXT = { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF };
	private static final int[] NORMAL_TEXT = { 0xFFEEEEEE, 0xFF0D47A1, 0xFF1B5E20 };
	private static final int[] LIST_TEXT = { 0xFFE0E0E0, 0xFF1A237E, 0xFF33691E };
	private static final int[] SEPARATOR = { R.drawable.skin_separator_0, R.drawable.skin_separator_1,
			R.drawable.skin_separator_2 };

	public static int getSkin(Context context, int def) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// def is returned only while nothing is stored. Example: getSkin(ctx, 1) gives 1 on first
		// run and 0 once setSkin(ctx, 0) has run.
		return sp.getInt(SKIN_INDEX, def);
	}

	public static void setSkin(Context context, int skin) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// commit writes before returning, so the next getSkin, for example when the caller
		// resumes, already sees the new index.
		sp.edit().putInt(SKIN_INDEX, skin).commit();
	}

	public static void setTitleAndBg(Activity activity, int titleId, int bgId, int def) {
		// Reads the preference once here and again inside setBg.
		activity.findViewById(titleId).setBackgroundColor(TITLE_BG[getSkin(activity, def)]);
		setBg(activity, bgId, def);
	}

	public static void setBg(Activity activity, int bgId, int def) {
		activity.findViewById(bgId).setBackgroundColor(BG[getSkin(activity, def)]);
	}

	/**
	 * The view must be a TextView, or the cast throws ClassCastException.
	 */
	public static void setTitleTextColor(Activity activity, int textId, int def) {
		((TextView) activity.findViewById(textId)).setTextColor(TITLE_TEXT[getSkin(activity, def)]);
	}

	public static void setNormalTextColor(Activity activity, int textId, int def) {
		((TextView) activity.findViewById(textId)).setTextColor(NORMAL_TEXT[getSkin(activity, def)]);
	}

	public static void setSeparator(Activity activity, int viewId, int def) {
		// Takes a drawable resource id, unlike the colour setters above.
		activity.findViewById(viewId).setBackgroundResource(getSeparator(activity, def));
	}

	public static int getSeparator(Context context, int def) {
		return SEPARATOR[getSkin(context, def)];
	}

	public static int getListTextColor(Context context, int def) {
		return LIST_TEXT[getSkin(context, def)];
	}
}
