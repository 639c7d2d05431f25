/*
 * Settings screen for the screenshot app: a notification-icon toggle, the save folder, skin
 * choice, about, feedback and rating dialogs, and a store link. Every button click arrives at
 * onClick, which either changes a stored setting or opens another screen or dialog. updateUI reads
 * the stored settings back into the views and reapplies skin colours; it runs from onCreate,
 * onResume, after the toggle and after a new folder comes back through onActivityResult.
 */
package com.torrivio.screenshot.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvelor.common.commonutils.CommonUtilities;
import com.cyvelor.common.customdialog.SelDirActivity;
import com.cyvelor.common.skins.SkinSettings;
import com.cyvelor.common.skins.SkinsActivity;
import com.torrivio.screenshot.R;
import com.torrivio.screenshot.ScreenshotService;
import com.torrivio.screenshot.ScreenshotSettings;
import com.torrivio.screenshot.utils.CommonUtils;
import com.torrivio.screenshot.utils.ShrinkInterpolator;

public class SettingsActivity extends Activity implements View.OnClickListener {

	private static final String EMAIL_ADD = "support@mail.example";
	private static final int DLG_ABOUT = 0;
	private static final int DLG_SEND_FEEDBACK = 1;
	private static final int DLG_RATE_5_STARS = 2;

	/**
	 * View references looked up once in onCreate and cleared in onDestroy.
	 */
	CheckBox mNotificationCheckbox;
	TextView mSaveDir;
	View mChangeDir;
	View mChangeDirSep;
	/**
	 * Written by the background thread started in onCreate, so it stays false until that check
	 * finishes.
	 */
	boolean mRooted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		// Checks root access once, when the screen is created, off the UI thread: su may wait for
		// the user's answer.
		new Thread() {
			public void run() {
				mRooted = CommonUtils.isRootPower();
			}
		}.start();

		findViewById(R.id.about_btn).setOnClickListener(this);
		findViewById(R.id.rate_us_btn).setOnClickListener(this);
		findViewById(R.id.feedback_btn).setOnClickListener(this);
		findViewById(R.id.change_dir).setOnClickListener(this);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.change_skin_btn).setOnClickListener(this);
		findViewById(R.id.remove_ad_btn).setOnClickListener(this);
		findViewById(R.id.notification_icon_switch).setOnClickListener(this);
		
		mNotificationCheckbox = (CheckBox) findViewById(R.id.notification_icon_checkbox);
		mSaveDir = (TextView) findViewById(R.id.directory_value);
		mChangeDir = findViewById(R.id.change_dir);
		mChangeDirSep = findViewById(R.id.change_dir_sep);

		updateUI();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Flips the stored flag, has the service redraw its notification icon, then refreshes the
		// checkbox from the stored value.
		case R.id.notification_icon_switch:
			ScreenshotSettings.setShowNotification(this, !ScreenshotSettings
					.showNotification(this));
			ScreenshotService.updateNotificationIcon(this);
			updateUI();
			break;
		case R.id.about_btn:
			showDialog(DLG_ABOUT);
			break;
		case R.id.feedback_btn:
			showDialog(DLG_SEND_FEEDBACK);
			break;
		case R.id.rate_us_btn:
			showDialog(DLG_RATE_5_STARS);
			break;
		case R.id.change_dir:
			onChangeDir();
			break;
		case R.id.back_btn:
			this.finish();
			break;
		case R.id.remove_ad_btn:
			// Opens the store page of the paid app; any failure, such as no app able to handle the
			// store link, is swallowed.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.torrivio.screenshotpro"));
				startActivity(intent);
			} catch (Exception e) {
				// ignore exceptions
			}
			break;
		case R.id.change_skin_btn:
		{
			// Opens the skin picker with an ad unit id passed as an extra.
			Intent skinIntent = new Intent(this, SkinsActivity.class);
			skinIntent.putExtra("ad_id", "ca-app-pub-0000000000000000/0000000000");
			startActivity(skinIntent);
		}
			break;
		}
	}

	/**
	 * Picking a folder needs mounted external storage; otherwise only a toast appears. The picker
	 * starts at the current folder and returns its choice to onActivityResult.
	 */
	void onChangeDir() {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, SelDirActivity.class);
			intent.putExtra("result_class_name",
					SettingsActivity.class.getName());
			intent.putExtra("default_folder", ScreenshotSettings.saveDir(this));
			startActivityForResult(intent, 0);
		}
	}

	void updateUI() {
		mNotificationCheckbox.setChecked(ScreenshotSettings
				.showNotification(this));
		
		// Replays the icon pulse on every refresh: a scale from 60% to full size about its centre
		// over one second, shaped by ShrinkInterpolator.
		final View newApp = findViewById(R.id.new_app_icon);
		newApp.setVisibility(View.VISIBLE);
		final int tDuration = 1000;
		final ScaleAnimation animation = new ScaleAnimation(0.6f, 1.0f, 0.6f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new ShrinkInterpolator());
		animation.setDuration(tDuration);
		newApp.startAnimation(animation);
		
		mSaveDir.setText(ScreenshotSettings.saveDir(this));
		
		// The skin calls run on every refresh, so a skin picked in the skins screen shows when
		// this screen resumes.
		SkinSettings.setTitleAndBg(this, R.id.title_bar, R.id.parent_layout, 2);
		SkinSettings.setTitleTextColor(this, R.id.title, 2);
		SkinSettings.setSeparator(this, R.id.change_dir_sep, 2);
		SkinSettings.setSeparator(this, R.id.separator_2, 2);
		SkinSettings.setSeparator(this, R.id.separator_3, 2);
		SkinSettings.setSeparator(this, R.id.separator_4, 2);
		SkinSettings.setSeparator(this, R.id.remove_ad_separator, 2);
		SkinSettings.setSeparator(this, R.id.notification_icon_sep, 2);
		SkinSettings.setNormalTextColor(this, R.id.directory_title, 2);
		SkinSettings.setNormalTextColor(this, R.id.directory_value, 2);
		SkinSettings.setNormalTextColor(this, R.id.settings_title_1, 2);
		SkinSettings.setNormalTextColor(this, R.id.settings_title_2, 2);
		SkinSettings.setNormalTextColor(this, R.id.settings_title_3, 2);
		SkinSettings.setNormalTextColor(this, R.id.settings_title_4, 2);
		SkinSettings.setNormalTextColor(this, R.id.settings_title_5, 2);
		SkinSettings.setNormalTextColor(this, R.id.settings_title_6, 2);
	}

	/**
	 * Static so any Context can open a mail app addressed to the feedback mailbox through
	 * ACTION_SENDTO.
	 */
	public static void callMailToFeedback(Context context) {
		Uri uri = Uri.parse("mailto:feedback@mail.example");
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
		context.startActivity(emailIntent);
	}

	/**
	 * Builds dialogs for showDialog; the platform creates each id once and reuses it afterwards.
	 * Unknown ids fall through to the base class.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DLG_ABOUT:
			 dialog = CommonUtilities.createAboutDialog(this, R.string.screenshot_app_name, 
					 EMAIL_ADD,
					"ca-app-pub-0000000000000000/0000000000");
			break;
		case DLG_SEND_FEEDBACK:
			dialog = CommonUtilities.createFeedbackDialog(this, EMAIL_ADD);
			break;
		case DLG_RATE_5_STARS:
			dialog = CommonUtilities.createRatePromptDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	protected void onResume() {
		super.onResume();
		updateUI();
	}

	/**
	 * Takes any OK result that carries a path, whatever the request code. A missing trailing slash
	 * is added, so "Pictures/Shots" is stored as "Pictures/Shots/", and the label is then
	 * refreshed.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			if (data != null) {
				String path = data.getStringExtra("path");
				if (path != null) {
					if (!path.endsWith("/")) {
						path = path + "/";
					}
					ScreenshotSettings.setSaveDir(this, path);
					updateUI();
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Drops the view references as the activity is destroyed.
		mSaveDir = null;
		mChangeDir = null;
		mChangeDirSep = null;
		mNotificationCheckbox = null;
		super.onDestroy();
	}
}
