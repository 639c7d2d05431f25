/*
 * Shows a draggable floating icon in a system overlay window and turns a tap on it into a
 * screenshot taken by the owning ScreenshotService. initialize builds the window parameters and
 * restores the icon position from ScreenshotSettings, while show and close add and remove the
 * view. onTouch tells a drag from a tap: drags move the window and save its final spot. A tap
 * fades the icon, removes it and posts mShotRunnalbe, which captures the screen and opens
 * ScreenshotConfirm with the image path. release closes the icon and drops every reference.
 */
package com.torrivio.screenshot;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.torrivio.screenshot.ui.ScreenshotConfirm;

public class DeskIcon implements View.OnTouchListener, View.OnClickListener {
	private float mLastX;
	private float mLastY;
	private Context mContext;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mLayoutParams;
	RelativeLayout mLayout;
	View mNormalIcon;
	private float mStartX;
	private float mStartY;
	private float mX;
	private float mY;
	/**
	 * Performs the capture; cleared by release.
	 */
	ScreenshotService mService;
	
	/**
	 * True while mLayout is attached to the window manager; it guards addView and removeView
	 * against double calls and gates position updates.
	 */
	boolean mSwitchedOn = false;
	/**
	 * Last non-zero top of the visible display frame, captured on ACTION_DOWN.
	 */
	private int mStatusBarHeight = 0;
	private float mDensity;
	// a move beyond this range (in dp) is a drag, not a click
	private static final float M_MARGIN_RANGE = 5.0f;
	/**
	 * Set once a touch strays past the 5 dp range during the current gesture. It is reset on each
	 * ACTION_DOWN and decides between drag and tap on ACTION_UP.
	 */
	boolean mMoved = false;

	public DeskIcon(Context context, ScreenshotService service) {
		mContext = context;
		mService = service;
		initialize();
	}

	private void initialize() {
		mWindowManager = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		mLayoutParams = new WindowManager.LayoutParams();

		mLayout = (RelativeLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.touch_icon, null);
		mNormalIcon = mLayout.findViewById(R.id.normal_icon);
		mNormalIcon.setOnClickListener(this);
		mNormalIcon.setOnTouchListener(this);

		// TYPE_PHONE draws the icon above other apps. NOT_TOUCH_MODAL and NOT_FOCUSABLE let
		// touches outside the icon, and key input, reach whatever lies underneath.
		mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		mLayoutParams.format = PixelFormat.RGBA_8888;
		mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		mLayoutParams.x = ScreenshotSettings.iconX(mContext);
		mLayoutParams.y = ScreenshotSettings.iconY(mContext);
		// A negative stored coordinate means no saved position. The icon then goes to the right
		// edge at half the screen height, for example (1080, 960) on a 1080x1920 display, and that
		// spot is saved.
		if (mLayoutParams.x < 0 || mLayoutParams.y < 0) {
			mLayoutParams.x = mContext.getResources().getDisplayMetrics().widthPixels;
			mLayoutParams.y = mContext.getResources().getDisplayMetrics().heightPixels / 2;
			ScreenshotSettings.setIconX(mContext, mLayoutParams.x);
			ScreenshotSettings.setIconY(mContext, mLayoutParams.y);
		}
		mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		mDensity = mContext.getResources().getDisplayMetrics().density;
	}

	public boolean onTouch(View v, MotionEvent me) {
		mX = me.getRawX();
		mY = me.getRawY();
		switch (me.getAction()) {
		case MotionEvent.ACTION_DOWN: // record the down point
			mMoved = false;
			Rect tmpRect = new Rect();
			v.getWindowVisibleDisplayFrame(tmpRect);
			mStartX = me.getX(); // press point's position relative to the
									// widget left top point
			mStartY = me.getY();
			// The bar height is folded into the offset so later window y is raw y minus offset
			// minus bar; raw 500, offset 20 and bar 50 give y 430.
			if (tmpRect.top > 0) { // statusbar exist
				mStatusBarHeight = tmpRect.top; // status bar's height
				mStartY += mStatusBarHeight;
			}
			mLastX = mX;
			mLastY = mY;
			break;
		case MotionEvent.ACTION_MOVE: { // dragging , updateViewPosition position
			if (!mMoved) {
				// mLastX/Y are set only on ACTION_DOWN, so this measures total travel from the
				// press point rather than per-event steps.
				if (!isMoveInRange(mX, mLastX) || !isMoveInRange(mY, mLastY)) {
					mMoved = true;
				}
			}
			// Runs after mMoved is set, so the first move that leaves the range already
			// repositions the icon; earlier moves only update mLayoutParams.
			updateViewPosition(false);
		}
			break;
		case MotionEvent.ACTION_UP:
			// A drag saves the final position; a tap instead fades the icon out over 100 ms and
			// then takes the shot.
			if (mMoved) {
				updateViewPosition(true);
			} else {
				AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
				aa.setInterpolator(new LinearInterpolator());
				aa.setDuration(100);
				aa.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The icon is removed before the shot is posted 100 ms later, so it is off
						// screen when takeScreenshot runs.
						close();
						// post shot later
						mHandler.postDelayed(mShotRunnalbe, 100);
					}

				});
				mNormalIcon.startAnimation(aa);
			}
			break;
		default: {
		}
			break;
		}

		return true; 
	}
	
	/**
	 * Bound to the looper of the constructing thread, so mShotRunnalbe runs on that thread.
	 */
	Handler mHandler = new Handler();
	Runnable mShotRunnalbe = new Runnable() {

		@Override
		public void run() {
			try {
				// Any failure in capture or launch is swallowed, and the icon stays closed.
				final String imgPath = mService.takeScreenshot();
				Intent viewImageIntent = new Intent(mContext, ScreenshotConfirm.class);
				// NEW_TASK is required to start an activity from a non-activity context such as a
				// service; EXCLUDE_FROM_RECENTS keeps the confirm screen out of recents.
				viewImageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				viewImageIntent.putExtra("file_path", imgPath);
				mContext.startActivity(viewImageIntent);
			} catch (Exception e) {

			}
		}

	};

	/**
	 * True when the distance is strictly under 5 dp in pixels. At density 3.0 the limit is 15 px,
	 * so a 15 px move already counts as leaving the range.
	 */
	private boolean isMoveInRange(float pos, float startPos) {
		float dif = Math.abs(pos - startPos);
		float pix = M_MARGIN_RANGE * mDensity;
		if (dif < pix) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Window position is the raw touch point minus the press offset, and finish persists it. The
	 * window follows only when the gesture counts as a drag and the icon is shown.
	 */
	private void updateViewPosition(boolean finish) {
		mLayoutParams.x = (int) (mX - mStartX);
		mLayoutParams.y = (int) (mY - mStartY);
		if (finish) {
			ScreenshotSettings.setIconX(mContext, mLayoutParams.x);
			ScreenshotSettings.setIconY(mContext, mLayoutParams.y);
		}
		if (mMoved && mSwitchedOn)
			mWindowManager.updateViewLayout(mLayout, mLayoutParams);
	}

	public void show() {
		if (!mSwitchedOn) {
			mWindowManager.addView(mLayout, mLayoutParams);
			mNormalIcon.setVisibility(View.VISIBLE);
			mSwitchedOn = true;
		}
	}

	public void close() {
		if (mSwitchedOn) {
			mWindowManager.removeView(mLayout);
			mSwitchedOn = false;
		}
	}
	
	/**
	 * After this the object cannot be shown again, since show would use the nulled window manager
	 * and layout.
	 */
	public void release() {
		close();
		
		mContext = null;
		mWindowManager = null;
		mLayoutParams = null;
		mLayout = null;
		mNormalIcon = null;
		
		mService = null;
	}

	@Override
	public void onClick(View v) {
	}
}
