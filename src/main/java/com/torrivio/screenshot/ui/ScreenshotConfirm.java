/*
 * Shows a just-captured screenshot so the user can keep it or throw it away. onCreate hides the
 * service's floating icon, reads the image path from the launching intent, and hands
 * ScreenshotView the decoded bitmap plus a frame image; onDestroy shows the icon again. Save first
 * crops the temporary file in place to the view's clip rectangle if one is set, then copies it to
 * a timestamped PNG in the configured folder. Discard deletes the temporary file. A save counter
 * kept in settings decides when a rate-the-app dialog appears, and a banner ad follows the
 * activity's resume, pause and destroy.
 */
package com.torrivio.screenshot.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.cyvelor.common.appwall.AppWallSettings;
import com.cyvelor.common.commonutils.CommonUtilities;
import com.cyvelor.common.customdialog.CustomDialog;
import com.cyvelor.common.skins.SkinSettings;
import com.torrivio.screenshot.R;
import com.torrivio.screenshot.ScreenshotService;
import com.torrivio.screenshot.ScreenshotSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenshotConfirm extends Activity implements View.OnClickListener {
	/**
	 * Intent extra key that carries the absolute path of the captured image; loadShotImage reads
	 * it, and both save and discard act on that file.
	 */
	public static final String FILE_PATH = "file_path";
	ScreenshotView mShotView;
	/**
	 * Path of the temporary capture. clipImage may overwrite this file with the cropped image
	 * before saveImage copies it.
	 */
	String mPath;
	View mPromoteHint;
	AdView adView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Paired with showIcon in onDestroy, so the floating capture icon stays hidden for as long
		// as this screen exists.
		ScreenshotService.hideIcon(this);
		
        setContentView(R.layout.screenshot_confirm);
        mShotView = (ScreenshotView)findViewById(R.id.shot_img);
        findViewById(R.id.save_btn).setOnClickListener(this);
        findViewById(R.id.discard_btn).setOnClickListener(this);
        mPromoteHint = findViewById(R.id.promote_hint);
        mPromoteHint.setOnClickListener(this);
        
        loadShotImage();
        
        final AdRequest adRequest = new AdRequest.Builder().build();
        adView = (AdView)findViewById(R.id.adView);
        adView.loadAd(adRequest);
        
        // The count is read before this screen adds to it, so the prompt fires when earlier saves
        // total 5, 15, 25 and so on, and only while the user hasn't chosen never.
        int nCount = ScreenshotSettings.saveShotCount(this);
        if(nCount % 10 == 5 && ScreenshotSettings.promptReview(this)) {
        	showDialog(0);
        }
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
		SkinSettings.setBg(this, R.id.parent_layout, 2);
	}
	@Override
	public void onResume() {
		if(adView != null)
			adView.resume();
		super.onResume();
		updateUI();
	}
	void loadShotImage() {
		mPath = getIntent().getStringExtra(FILE_PATH);
		try {
			File f = new File(mPath);
			// A missing file leaves the view empty without closing the screen. Only an exception
			// finishes the activity, for example new File(null) when the intent has no path extra.
			if(false == f.exists())
				return;

			Bitmap bitmap = BitmapFactory.decodeFile(mPath);
			mShotView.setBitmap(bitmap);
			
			bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.frame);
			mShotView.setFrame(bitmap);
		} catch(Exception ex) {
			this.finish();
		}
	}
	@Override
	public void onDestroy() {
		ScreenshotService.showIcon(this);
		mShotView.release();
		mShotView = null;
		mPromoteHint = null;
		if(adView != null)
		{
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

    @Override
    protected void onPause() {
    	if(adView != null)
    		adView.pause();
        super.onPause();
    }
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.save_btn:
			saveImage();
			// The counter grows on every Save tap, whether or not saveImage managed to write the
			// copy.
			int nCount = ScreenshotSettings.saveShotCount(this);
			nCount++;
			ScreenshotSettings.setSaveShotCount(this, nCount);
			break;
		case R.id.discard_btn:
			// Discard removes the temporary capture and closes the activity; if the delete fails,
			// nothing reports it.
			File f = new File(mPath);
			f.delete();
			finish();
			break;
		case R.id.promote_hint:
			CommonUtilities.openNewAppsPage(this, ScreenshotMain.AD_ID);
			break;
		}
	}
	void saveImage() {
		// Without mounted external storage nothing is written, and the screen stays open so the
		// user can retry or discard.
		String status = Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(status)) {
			Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
			return;
		}

		// Names take the form shot_yyyy-MM-dd_HH-mm-ss.png. Two saves in the same second produce
		// the same name, and the later copy overwrites the earlier one.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String desFileName = sdf.format(new Date(System.currentTimeMillis()));
		desFileName = "shot_" + desFileName + ".png";
		
		String path = ScreenshotSettings.saveDir(this);
		// saveDir may lack a trailing slash, so one is added before the file name is appended.
		if(!path.endsWith("/")) {
			path += "/";
		}
		File p = new File(path);
		if(false == p.exists()) {
			p.mkdirs();
		}
		desFileName = path + desFileName;
		// Cropping rewrites the temporary file itself, so the copy below picks up the cropped
		// image. If cropping throws, the uncropped file is saved instead.
		if(mShotView.clipped()) {
			try {
				clipImage(mPath, mShotView.getClipRect());
			} catch(Exception ex) {
				
			}
		}
		// deleteFrom is false, so the temporary capture stays on disk after a successful save.
		if(!copyFiles(mPath, desFileName, false)) {
			Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
			return;
		}

		String okMsg = this.getResources().getString(R.string.files_saved_fmt, desFileName);
		Toast.makeText(this, okMsg, Toast.LENGTH_LONG).show();
		finish();
	}
	/**
	 * Crops the capture using a rectangle given as fractions of the image size, then writes the
	 * result back over the same file as a full-quality PNG. Example: a 1080x1920 bitmap with
	 * clipRect (0.1, 0.25, 0.9, 0.75) gives left 108, top 480, width 972-108=864 and height
	 * 1440-480=960.
	 */
	private void clipImage(String path, RectF clipRect) throws IOException {
		File f = new File(mPath);
		if(false == f.exists())
			return;
		Bitmap bitmap = BitmapFactory.decodeFile(mPath);
		float bWidth = bitmap.getWidth();
		float bHeight = bitmap.getHeight();
		float leftpos = bWidth * clipRect.left;
		float top = bHeight * clipRect.top;
		float width = bWidth * clipRect.right - leftpos;
		float height = bHeight * clipRect.bottom - top;
		// The int casts truncate, so each edge can lose part of a pixel.
		Bitmap newBitmap = Bitmap.createBitmap(bitmap,(int)leftpos,(int)top,(int)width,(int)height);
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);   
		} catch (FileNotFoundException e) {
			// An unwritable target is raised as InvalidParameterException, which the catch in
			// saveImage swallows.
			throw(new InvalidParameterException());
		}
		newBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
	}
	/**
	 * Copies in 512-byte chunks until read returns -1. Errors are caught here; the result tells the
	 * caller whether the copy was written.
	 */
	boolean copyFiles(String from, String to, boolean deleteFrom) {
		File desFile = new File(to);
		File fromFile = new File(from);
		FileInputStream fi = null;
		FileOutputStream fo = null;
		try {
			// createNewFile leaves an existing target alone; the output stream then truncates that
			// file and rewrites it.
			desFile.createNewFile();
			fi = new FileInputStream(fromFile);
			fo = new FileOutputStream(desFile);
			byte []buf = new byte[512];
			int readCount;
			readCount = fi.read(buf);
			while(readCount > 0) {
				fo.write(buf, 0, readCount);
				readCount = fi.read(buf);
			};
			fi.close();
			fo.close();
			if(deleteFrom)
				fromFile.delete();
		} catch(Exception ex) {
			try {
				if(fi != null)
					fi.close();
				if(fo != null)
					fo.close();
			} catch(Exception e) {
			}
			return false;
		}
		return true;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed, so this screen closes only through the Save or Discard paths.
		if(KeyEvent.KEYCODE_BACK == keyCode) {
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the review prompt is built here, so the id is not checked. Later closes the dialog
		// with no change. Never turns the prompt off for good. Rate opens this app's own store
		// listing and does nothing if no app can handle the market link.
		return new CustomDialog.Builder(this)                                   
		    .setMessage(R.string.common_give_5_start_prompt)
			.setEmphasizeType(2)
		    .setPositiveButton(R.string.common_dialog_later,
		    		new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface arg0, int arg1) {
		    			}
		    })
			.setNeutralButton(R.string.common_dialog_never,
		    new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				ScreenshotSettings.setPromptReview(ScreenshotConfirm.this, false);
			}
			})
	        .setNegativeButton(R.string.common_dialog_rate_us,
	    		new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface arg0, int arg1) {
	    				try
	    				{
	    					Intent intent = new Intent(Intent.ACTION_VIEW, 
	    	                Uri.parse("market://details?id=" + ScreenshotConfirm.this.getPackageName()));
	    					startActivity(intent);
	    				}catch(Exception ex)
	    				{}
	    			}
	    		}
	    	)
		    .create();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both orientations re-run initRects, so the view's rectangles are recomputed for the new
		// screen shape.
		if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT)
		{
			mShotView.initRects();
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			mShotView.initRects();
		}
	}
}
