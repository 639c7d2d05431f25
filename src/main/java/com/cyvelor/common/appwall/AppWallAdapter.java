/*
 * Builds the list of promoted apps shown by AppWallActivity and supplies its rows. updateData
 * fills mApps with one entry per known package that is neither the running app nor already
 * installed. Each entry holds the package name and a pair of display name and promotion text taken
 * from resources. getView inflates or reuses row views through ViewHolder and picks a logo with
 * getIconId, while getPromotePkgName maps a tapped position back to its package. release empties
 * the list and drops the context references once the activity is destroyed.
 */
package com.cyvelor.common.appwall;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvelor.common.commonutils.CommonUtilities;
import com.cyvelor.common.customdialog.R;
import com.cyvelor.common.skins.SkinSettings;

import java.util.ArrayList;
import java.util.List;

public class AppWallAdapter extends BaseAdapter
{    
	public static final String VOICE_RECORDER_PKG_NAME = "com.cyvelor.voicerecorder";
	public static final String CALL_RECORDER_PKG_NAME = "com.cyvelor.voicecallrecorder";
	public static final String VOLUME_CONTROL_PKG_NAME = "com.cyvelor.easyvolumecontrol";
	public static final String LOCK_SCREEN_PKG_NAME = "com.cyvelor.onetouchlocknew";
	public static final String SCREENSHOT_PKG_NAME = "com.torrivio.screenshot";
	public static final String TASK_KILLER_PKG_NAME = "com.androidrocker.taskkiller";
	public static final String APPS_LOCKER_PKG_NAME = "com.cyvelor.appslocker";
	Context       mContext;
	LayoutInflater mInflater;
	PackageManager mPm;
	
	/**
	 * In each entry, first is the package name, second.first is the display name and second.second
	 * is the promotion text. The order of this list is the order of the rows.
	 */
	List<Pair<String, Pair<String, String>>> mApps = new ArrayList<Pair<String, Pair<String, String>>>();
	
	public AppWallAdapter(Context context)
	{
		mContext  = context;
		mInflater = LayoutInflater.from(mContext);
		mPm       = mContext.getPackageManager();
		updateData(); 
	}
	
	/**
	 * Rebuilds the list from scratch, so repeated calls never duplicate rows. Rows follow a fixed
	 * order: task killer, apps locker, call recorder, voice recorder, volume control, lock screen,
	 * screenshot. A package is skipped when it equals the host app's own package or when
	 * CommonUtilities reports it installed. For example, inside the call recorder app at most six
	 * rows appear.
	 */
	public void updateData()
	{
		mApps.clear();
		String myPkg = mContext.getPackageName();
		Pair<String, Pair<String, String>>  element;
		if ( !myPkg.equals(TASK_KILLER_PKG_NAME) && !CommonUtilities.isAppInstalled(mContext, TASK_KILLER_PKG_NAME) )
		{
			String app_name = mContext.getResources().getString(R.string.task_killer_app_name);
			String promote_text = mContext.getResources().getString(R.string.task_killer_promotion_text);
			element = new Pair<String, Pair<String, String>>(TASK_KILLER_PKG_NAME, new Pair<String, String>(app_name, promote_text));
			mApps.add(element);
		}
		if ( !myPkg.equals(APPS_LOCKER_PKG_NAME) && !CommonUtilities.isAppInstalled(mContext, APPS_LOCKER_PKG_NAME) )
		{
			String app_name = mContext.getResources().getString(R.string.apps_locker_app_name);
			String promote_text = mContext.getResources().getString(R.string.apps_locker_promotion_text);
			element = new Pair<String, Pair<String, String>>(APPS_LOCKER_PKG_NAME, new Pair<String, String>(app_name, promote_text));
			mApps.add(element);
		}
		if ( !myPkg.equals(CALL_RECORDER_PKG_NAME) && !CommonUtilities.isAppInstalled(mContext, CALL_RECORDER_PKG_NAME) )
		{
			String app_name = mContext.getResources().getString(R.string.call_recorder_app_name);
			String promote_text = mContext.getResources().getString(R.string.call_recorder_promotion_text);
			element = new Pair<String, Pair<String, String>>(CALL_RECORDER_PKG_NAME, new Pair<String, String>(app_name, promote_text));
			mApps.add(element);
		}
		if ( !myPkg.equals(VOICE_RECORDER_PKG_NAME) && !CommonUtilities.isAppInstalled(mContext, VOICE_RECORDER_PKG_NAME) )
		{
			String app_name = mContext.getResources().getString(R.string.voice_recorder_app_name);
			String promote_text = mContext.getResources().getString(R.string.voice_recorder_promotion_text);
			element = new Pair<String, Pair<String, String>>(VOICE_RECORDER_PKG_NAME, new Pair<String, String>(app_name, promote_text));
			mApps.add(element);
		}
		if ( !myPkg.equals(VOLUME_CONTROL_PKG_NAME) && !CommonUtilities.isAppInstalled(mContext, VOLUME_CONTROL_PKG_NAME) )
		{
			String app_name = mContext.getResources().getString(R.string.volume_control_app_name);
			String promote_text = mContext.getResources().getString(R.string.volume_control_promotion_text);
			element = new Pair<String, Pair<String, String>>(VOLUME_CONTROL_PKG_NAME, new Pair<String, String>(app_name, promote_text));
			mApps.add(element);
		}
		if ( !myPkg.equals(LOCK_SCREEN_PKG_NAME) && !CommonUtilities.isAppInstalled(mContext, LOCK_SCREEN_PKG_NAME) )
		{
			String app_name = mContext.getResources().getString(R.string.lock_screen_app_name);
			String promote_text = mContext.getResources().getString(R.string.lock_screen_promotion_text);
			element = new Pair<String, Pair<String, String>>(LOCK_SCREEN_PKG_NAME, new Pair<String, String>(app_name, promote_text));
			mApps.add(element);
		}
		if ( !myPkg.equals(SCREENSHOT_PKG_NAME) && !CommonUtilities.isAppInstalled(mContext, SCREENSHOT_PKG_NAME) )
		{
			String app_name = mContext.getResources().getString(R.string.screenshot_app_name);
			String promote_text = mContext.getResources().getString(R.string.screenshot_promotion_text);
			element = new Pair<String, Pair<String, String>>(SCREENSHOT_PKG_NAME, new Pair<String, String>(app_name, promote_text));
			mApps.add(element);
		}
	}
	
	@Override
	public int getCount() 
	{
		return mApps.size();
	}

	@Override
	public Object getItem(int pos) 
	{
		// Returns null for an out-of-range position instead of throwing.
		if ( pos < 0 || pos >= mApps.size() )
			return null;
		return mApps.get(pos);
	}

	/**
	 * Used by the activity's click handler; returns null for positions outside the list.
	 */
	public String getPromotePkgName(int pos)
	{
		if ( pos < 0 || pos >= mApps.size() )
			return null;
		return mApps.get(pos).first;
	}
	
	@Override
	public long getItemId(int position) 
	{
		// The position doubles as the id, so ids shift whenever updateData drops a newly installed
		// app.
		return position; 
	}

	@Override
	public View getView(int position, View cv, ViewGroup parent) 
	{
		if ( position < 0 || position >= mApps.size() )
			return null;
		Pair<String, Pair<String, String>> data = mApps.get(position);
		ViewHolder holder;
		// A view is inflated only when the ListView offers no recycled one. The holder stored as
		// the view's tag saves repeated findViewById lookups on reuse.
		if ( cv == null )
		{
			holder = new ViewHolder();
			// Inflating with a null parent means the layout parameters on the row's root in XML
			// are not applied.
			cv = mInflater.inflate(R.layout.app_wall_item, null);
			holder.mIcon = (ImageView)cv.findViewById(R.id.app_icon);
			holder.mTitle = (TextView)cv.findViewById(R.id.app_wall_item_title);
			holder.mPromoteText = (TextView)cv.findViewById(R.id.app_wall_promote_text);
			cv.setTag(holder);
		}
		else
			holder = (ViewHolder)cv.getTag();
		// Every field is set on each call, because a recycled view still shows the previous row's
		// data.
		int iconId = getIconId(data.first);
		holder.mIcon.setImageResource(iconId);
		holder.mTitle.setText(data.second.first);
		holder.mPromoteText.setText(data.second.second);
		
		// Text colors follow skin style 2, the same style the activity applies in updateUI.
		holder.mTitle.setTextColor(SkinSettings.getListTextColor(mContext, 2));
		holder.mPromoteText.setTextColor(SkinSettings.getListTextColor(mContext, 2));
		
		return cv;
	}
	
	/**
	 * Called from the activity's onDestroy; after this call, getCount returns 0.
	 */
	public void release()
	{
		mContext = null;
		mPm      = null;
		mInflater = null;
		mApps.clear();
	}
	
	/**
	 * Caches the icon, title and promotion text views of one row.
	 */
	class ViewHolder
	{
		public ImageView mIcon;
		public TextView  mTitle;
		public TextView  mPromoteText;
	}
	
	/**
	 * Maps a promoted package name to its logo, ignoring case. Any name not in the list gets the
	 * call recorder logo.
	 */
	private int getIconId(String pkgName)
	{
		int iconId;
		if ( pkgName.equalsIgnoreCase(TASK_KILLER_PKG_NAME) )
			iconId = R.drawable.task_killer_logo;
		else if ( pkgName.equalsIgnoreCase(CALL_RECORDER_PKG_NAME) )
			iconId = R.drawable.call_recorder_logo;
		else if ( pkgName.equalsIgnoreCase(VOLUME_CONTROL_PKG_NAME) )
			iconId = R.drawable.volume_control_logo;
		else if ( pkgName.equalsIgnoreCase(LOCK_SCREEN_PKG_NAME) )
			iconId = R.drawable.lock_screen_logo;
		else if ( pkgName.equalsIgnoreCase(SCREENSHOT_PKG_NAME) )
			iconId = R.drawable.screenshot_logo;
		else if ( pkgName.equalsIgnoreCase(APPS_LOCKER_PKG_NAME) )
			iconId = R.drawable.apps_locker_logo;
		else if ( pkgName.equalsIgnoreCase(VOICE_RECORDER_PKG_NAME) )
			iconId = R.drawable.voice_recorder_logo;
		else
			iconId = R.drawable.call_recorder_logo;
		return iconId;
	}
}
