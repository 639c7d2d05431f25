/*
 * Robolectric tests of ScreenshotConfirm, the screen shown after a shot: cropping by dragging the
 * corners of ScreenshotView, saving the crop into the configured folder, discarding, the swallowed
 * back key, orientation change, and the review prompt driven by the saved-shot count. Before each
 * test, startApp mounts storage, records the save folder once the main screen is up, and writes a
 * known two-colour PNG into Pictures/Screenshots; open() then starts the confirm screen on that
 * file. click and emphasized come from MainScreenTest.
 */
package com.torrivio.screenshot.ui;

import static com.torrivio.screenshot.ui.MainScreenTest.click;
import static com.torrivio.screenshot.ui.MainScreenTest.emphasized;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.torrivio.screenshot.R;
import com.torrivio.screenshot.ScreenshotSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ConfirmTest {
	/**
	 * The shot under test, written again by startApp before every test.
	 */
	File mShot;
	/**
	 * Folder that saves go to; the tests expect exactly one file in it after a save and none after
	 * a failed one.
	 */
	File mSaveDir;

	/** A 200x400 shot, red on the left half and blue on the right, as the phone would write it. */
	static File writeShot(String name) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
		dir.mkdirs();
		Bitmap bmp = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		Canvas canvas = new Canvas(bmp);
		// eraseColor has already filled the whole bitmap red; the clip limits drawColor to x from
		// 100 to 199, the right half.
		canvas.clipRect(100, 0, 200, 400);
		canvas.drawColor(Color.BLUE);
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless and ignores the quality value, so the pixels read back exactly.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	@Before
	public void startApp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the app's start sets the save folder
		mSaveDir = new File(ScreenshotSettings.saveDir(Robolectric.setupActivity(ScreenshotMain.class)));
		mShot = writeShot("Screenshot_1.png");
	}

	private ActivityController<ScreenshotConfirm> open() {
		Intent intent = new Intent().putExtra(ScreenshotConfirm.FILE_PATH, mShot.getAbsolutePath());
		ActivityController<ScreenshotConfirm> controller = Robolectric.buildActivity(ScreenshotConfirm.class, intent).setup();
		View window = controller.get().getWindow().getDecorView();
		// Robolectric does not draw by itself, so the window is drawn once into a scratch bitmap
		// before the tests read the view's drawn state.
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
		return controller;
	}

	private static void drag(View v, float x, float y, float toX, float toY) {
		// One gesture: down at the start point, then a move and an up at the end point, 10 ms
		// apart.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void dragCropsAndSaveWritesTheCroppedCopy() {
		ScreenshotConfirm confirm = open().get();
		ScreenshotView view = confirm.mShotView;
		assertNotNull(view.mNinePatch);
		assertFalse(view.clipped());
		// the left top dot goes 60% of the shown width to the right: only blue stays
		int width = view.mDesRect.width();
		// Example: with a shown width of 100 px, the drag ends 60 px right of the left edge, still
		// on the top edge.
		drag(view, view.mDesRect.left, view.mDesRect.top, view.mDesRect.left + width * 0.6f, view.mDesRect.top);
		assertTrue(view.clipped());

		confirm.findViewById(R.id.save_btn).performClick();
		File[] saved = mSaveDir.listFiles();
		assertEquals(1, saved.length);
		// The file name carries the save time as shot_yyyy-MM-dd_HH-mm-ss.png.
		assertTrue(saved[0].getName().matches("shot_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.png"));
		Bitmap copy = BitmapFactory.decodeFile(saved[0].getPath());
		// Cropped past the middle of the 200 px wide shot, so the copy is under 100 px wide, keeps
		// the full 400 px height, and starts with a blue pixel.
		assertTrue(copy.getWidth() < 100);
		assertEquals(400, copy.getHeight());
		assertEquals(Color.BLUE, copy.getPixel(0, 0));
		assertEquals(confirm.getString(R.string.files_saved_fmt, saved[0].getPath()), ShadowToast.getTextOfLatestToast());
		// The save count becomes 1; this count drives the review prompt tested below.
		assertEquals(1, ScreenshotSettings.saveShotCount(confirm));
		assertTrue(confirm.isFinishing());
	}

	@Test
	public void saveWithoutStorageWritesNothing() {
		ScreenshotConfirm confirm = open().get();
		// Storage is removed after the screen opens: the save button shows no_sdcard and writes
		// nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		confirm.findViewById(R.id.save_btn).performClick();
		assertEquals(confirm.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
		assertFalse(mSaveDir.exists() && mSaveDir.listFiles().length > 0);

		// a save folder that cannot be made: the failure is told and the screen stays
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The folder path lies under the shot, which is a regular file, so the folder cannot be
		// created.
		ScreenshotSettings.setSaveDir(confirm, mShot.getPath() + "/shots/");
		confirm.findViewById(R.id.save_btn).performClick();
		assertEquals(confirm.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(confirm.isFinishing());
	}

	@Test
	public void slowDragMovesTheCorner() {
		ScreenshotView view = open().get().mShotView;
		int left = view.mDesRect.left;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left, view.mDesRect.top, 0));
		// Forty moves of half a pixel each: none moves a whole pixel on its own, yet the corner
		// ends 20 px to the right, so the fractional steps add up rather than being dropped.
		for (int i = 1; i <= 40; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, left + i * 0.5f, view.mDesRect.top, 0));
		}
		assertEquals(left + 20, view.mClipRect.left);
	}

	@Test
	public void discardDeletesTheShotAndBackIsSwallowed() {
		ScreenshotConfirm confirm = open().get();
		// onKeyDown returns true for back and the screen stays; the discard button then deletes
		// the shot file and finishes.
		assertTrue(confirm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(confirm.isFinishing());
		confirm.findViewById(R.id.discard_btn).performClick();
		assertFalse(mShot.exists());
		assertTrue(confirm.isFinishing());
	}

	@Test
	public void orientationChangeKeepsTheScreenAndResetsTheCrop() {
		ActivityController<ScreenshotConfirm> controller = open();
		ScreenshotConfirm confirm = controller.get();
		ScreenshotView view = confirm.mShotView;
		// Dragging the bottom-right corner 50 px up and to the left crops the shot.
		drag(view, view.mDesRect.right, view.mDesRect.bottom, view.mDesRect.right - 50, view.mDesRect.bottom - 50);
		assertTrue(view.clipped());
		Configuration landscape = new Configuration(confirm.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		// assertSame shows the activity was not recreated, yet the crop is cleared.
		assertSame(confirm, controller.get());
		assertFalse(view.clipped());
	}

	@Test
	public void reviewPromptAtFiveSavesUntilNever() {
		// With 5 saves stored, opening the screen shows the prompt: positive is later, neutral is
		// never, and the emphasized negative opens the market page.
		ScreenshotSettings.setSaveShotCount(RuntimeEnvironment.getApplication(), 5);
		ScreenshotConfirm confirm = open().get();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals(confirm.getString(R.string.common_dialog_later), ((Button) prompt.findViewById(R.id.dialog_positive)).getText().toString());
		assertEquals(confirm.getString(R.string.common_dialog_never), ((Button) prompt.findViewById(R.id.dialog_neutral)).getText().toString());
		assertTrue(emphasized(prompt, R.id.dialog_negative));
		click(prompt, R.id.dialog_negative);
		assertEquals("market://details?id=com.torrivio.screenshot", shadowOf(confirm).getNextStartedActivity().getDataString());

		// With the count set to 15 the prompt shows again; never turns promptReview off, and
		// opening once more adds no new dialog, so the latest dialog is still this one.
		ScreenshotSettings.setSaveShotCount(confirm, 15);
		confirm = open().get();
		prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		click(prompt, R.id.dialog_neutral);
		assertFalse(ScreenshotSettings.promptReview(confirm));
		open();
		assertSame(prompt, ShadowDialog.getLatestDialog());
	}
}
