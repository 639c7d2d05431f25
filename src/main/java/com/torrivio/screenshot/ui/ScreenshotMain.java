/*
 * Main screen that switches the screenshot service on and off and sends the user to settings,
 * other-app pages, or exit. The on/off flag kept in ScreenshotSettings decides whether onCreate
 * restarts the service and which of the start and stop buttons updateUI shows. The start path
 * depends on the platform level: below API 14 it needs a rooted device, while from API 14 on it
 * shows a notice that starts capture. Leaving goes through an interstitial ad, whose close
 * finishes the activity, or through an exit dialog when that ad hasn't loaded.
 */
package com.torrivio.screenshot.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.cyvelor.common.appwall.AppWallSettings;
import com.cyvelor.common.commonutils.CommonUtilities;
import com.cyvelor.common.customdialog.CustomDialog;
import com.cyvelor.common.skins.SkinSettings;
import com.torrivio.screenshot.R;
import com.torrivio.screenshot.ScreenshotService;
import com.torrivio.screenshot.ScreenshotSettings;
import com.torrivio.screenshot.utils.CommonUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class ScreenshotMain extends Activity implements View.OnClickListener {
	/**
	 * Ids for the managed dialogs built in onCreateDialog. The Activity creates each dialog once
	 * and reuses it on later showDialog calls.
	 */
	private static final int DLG_SHOT_HINT = 0;
	private static final int DLG_NOT_ROOTED = 1;
	private static final int DLG_NOT_ROOTED_ICS = 2;
	private static final int DLG_EXIT_CONFIRM = 3;
	View mPromoteHint;
	Button mStartButton;
	Button mStopButton;
	/**
	 * Root access is checked once in onCreate and is not refreshed while the activity lives.
	 */
	boolean mRooted;
	AdView adView;
	private InterstitialAd interstitial;
	public static final String AD_ID = "ca-app-pub-0000000000000000/1111111111";
	public static final String FULLSCREEN_AD_ID = "ca-app-pub-0000000000000000/2222222222";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenshotSettings.initSaveDirIfNeeded(this);
		
        setContentView(R.layout.activity_main);
        mStartButton = (Button)findViewById(R.id.start_capture);
        mStopButton = (Button)findViewById(R.id.stop_capture);
        findViewById(R.id.settings_btn).setOnClickListener(this);
        findViewById(R.id.more_apps_btn).setOnClickListener(this);
        findViewById(R.id.remove_ad_btn).setOnClickListener(this);
        mPromoteHint = findViewById(R.id.promote_hint);
        mPromoteHint.setOnClickListener(this);
        mStartButton.setOnClickListener(this);
        mStopButton.setOnClickListener(this);
        
        mRooted = CommonUtils.isRootPower();
    
        //start screenshot service
        if(ScreenshotSettings.screenshotOn(this)) {
        	Intent intent = new Intent();
        	intent.setClass(this, ScreenshotService.class);
        	startService(intent);
        }
        final AdRequest adRequest = new AdRequest.Builder().build();
        adView = (AdView)findViewById(R.id.adView);
        adView.loadAd(adRequest);
        
        //full screen ad
        AdRequest fs_adRequest = new AdRequest.Builder().build();
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(ScreenshotMain.FULLSCREEN_AD_ID);
        // Closing the interstitial ends this activity. This is how both the back key and the exit
        // dialog finish when an ad was shown.
        interstitial.setAdListener(new AdListener(){
        	@Override
			public void onAdClosed() {
				ScreenshotMain.this.finish();
				super.onAdClosed();
			}
        });
        interstitial.loadAd(fs_adRequest);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK == keyCode) {
			// Back never closes the screen directly. It shows the loaded interstitial, whose close
			// finishes the activity, or else the exit dialog. Other keys return false without
			// reaching the superclass.
			if(interstitial.isLoaded()) {
				interstitial.show();
			} else {
				showDialog(DLG_EXIT_CONFIRM);
			}
			return true;
		} else
			return false;
	}
	
	@Override
	public void onResume() {
		if(adView != null)
			adView.resume();
		super.onResume();
		updateUI();
	}
	
    @Override
    protected void onPause() {
    	if(adView != null)
    		adView.pause();
        super.onPause();
    }
    
	private void updateUI() {
		long lastShowTs = AppWallSettings.getLastAppWallShowTime(this);
		long ts = System.currentTimeMillis();
		// hide the promote hint within two days after the app wall was shown
		if(lastShowTs != 0 && ts - lastShowTs <= 172800000L && ts >= lastShowTs) {
			mPromoteHint.setVisibility(View.INVISIBLE);
		} else {
			mPromoteHint.setVisibility(View.VISIBLE);
		}

		// There are three cases. A rooted device below API 14, and any device at API 14 or above,
		// show start or stop according to the saved flag. An unrooted device below API 14 always
		// shows start, since its start button only leads to the not-rooted dialog.
		if (mRooted && android.os.Build.VERSION.SDK_INT < 14) {
			if (ScreenshotSettings.screenshotOn(this)) {
				mStartButton.setVisibility(View.GONE);
				mStopButton.setVisibility(View.VISIBLE);
			} else {
				mStartButton.setVisibility(View.VISIBLE);
				mStopButton.setVisibility(View.GONE);
			}
		} else if (android.os.Build.VERSION.SDK_INT >= 14){
			if (ScreenshotSettings.screenshotOn(this)) {
				mStartButton.setVisibility(View.GONE);
				mStopButton.setVisibility(View.VISIBLE);
			} else {
				mStartButton.setVisibility(View.VISIBLE);
				mStopButton.setVisibility(View.GONE);
			}
		} else
		{
			mStartButton.setVisibility(View.VISIBLE);
			mStopButton.setVisibility(View.GONE);
		}
		SkinSettings.setTitleAndBg(this, R.id.main_title, R.id.parent_layout, 2);
		SkinSettings.setTitleTextColor(this, R.id.title_text, 2);
	}
	
	@Override
	public void onDestroy() {
		if(adView != null)
		{
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.settings_btn:
			{
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.start_capture:
			// On a rooted device below API 14, the first start shows the touch hint, whose OK
			// starts capture and closes this screen; later starts skip the hint. Unrooted devices
			// below API 14 get the root help dialog. Devices at API 14 or above get a notice whose
			// OK starts capture but keeps this screen open.
			if(mRooted && android.os.Build.VERSION.SDK_INT < 14) {
				if (ScreenshotSettings.firstStart(this))
				{
					showDialog(DLG_SHOT_HINT);
				}
				else
				{
					startCapture();
					this.finish();
				}
			} else if(android.os.Build.VERSION.SDK_INT < 14) {
				showDialog(DLG_NOT_ROOTED);
			} else {
				showDialog(DLG_NOT_ROOTED_ICS);
			}
			break;
		case R.id.stop_capture:
			stopCapture();
			break;
		case R.id.more_apps_btn:
			CommonUtilities.openNewAppsPage(this, AD_ID);
			break;
		case R.id.remove_ad_btn:
			try
			{
				// Opens the store page of a separate app; failure to launch it is ignored.
				Intent intent = new Intent(Intent.ACTION_VIEW, 
                Uri.parse( "market://details?id=com.torrivio.screenshotpro"));
				startActivity(intent);
			}catch(Exception ex)
			{
			}
			break;
		case R.id.promote_hint:
			CommonUtilities.openNewAppsPage(this, AD_ID);
			break;
		}
	}
	void startCapture() {
		// The flag is written before the service starts, so updateUI and any later launch see
		// capture as on.
		ScreenshotSettings.setScreenshotOn(this, true);
		Intent intent = new Intent();
		intent.setClass(this, ScreenshotService.class);
		startService(intent);
		updateUI();
	}
	void stopCapture() {
		// Clearing the flag also stops onCreate from restarting the service at the next launch.
		ScreenshotSettings.setScreenshotOn(this, false);
		Intent intent = new Intent();
		intent.setClass(this, ScreenshotService.class);
		stopService(intent);
		updateUI();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DLG_SHOT_HINT:
			{
				View v = LayoutInflater.from(this).inflate(R.layout.touch_hint, null);
				dialog = new CustomDialog.Builder(this)  
				.setContentView(v)
				.setEmphasizeType(0)                                
				.setPositiveButton(R.string.common_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						startCapture();
						ScreenshotMain.this.finish();
					}
				})
				.create();
			}
			break;
		case DLG_NOT_ROOTED:
			dialog = new CustomDialog.Builder(this)                                   
			.setMessage(R.string.not_rooted)
			.setEmphasizeType(2)
			.setPositiveButton(R.string.common_dialog_ok, null)
			.setNegativeButton(R.string.how_to_root, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					// Builds a web search for rooting this device: the device model is put into
					// the query after "root+".
					final String fmt = "http://www.google.com/search?q=root+%1$s";
					String uriStr = String.format(fmt, android.os.Build.MODEL);
					Uri uri = Uri.parse(uriStr);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			})
			.create();
			break;
		case DLG_NOT_ROOTED_ICS:
		{
			dialog = new CustomDialog.Builder(this)                                   
			.setMessage(R.string.not_rooted_ics)
			.setEmphasizeType(0)
			.setPositiveButton(R.string.common_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					startCapture();
				}
			})
			.create();
		}
		break;
		case DLG_EXIT_CONFIRM:
			dialog = new CustomDialog.Builder(this)
			.setPositiveButton(R.string.common_dialog_exit, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface arg0, int arg1) {
		    		// Exit also prefers the interstitial; its listener then finishes the activity.
		    		if(interstitial.isLoaded()) {
		    			interstitial.show();
		    		} else {
					    ScreenshotMain.this.finish();
		    		}
		    	}})
			.setNegativeButton(R.string.common_more_apps, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					try {
						// Errors while opening the apps page are swallowed, so the dialog simply
						// closes.
						CommonUtilities.openNewAppsPage(ScreenshotMain.this, AD_ID);
					} catch(Exception ex) {}
				}
			})
			.setMessage(R.string.common_exit_confirm)
			.setEmphasizeType(2)
			.create(); 
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
}
