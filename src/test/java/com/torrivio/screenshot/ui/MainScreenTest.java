/*
 * Drives the main launcher activity under Robolectric by clicking its views and reading what the
 * shadows record: shown dialogs, started and stopped services, and started activities. The static
 * helpers click, message and emphasized read the custom dialog layout through its dialog_message,
 * dialog_positive and dialog_negative ids, and SettingsTest imports them too. Most tests build a
 * fresh activity. Where the outcome depends on a stored setting, the test writes the setting and
 * then builds a new activity.
 */
package com.torrivio.screenshot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyvelor.common.appwall.AppWallActivity;
import com.cyvelor.common.appwall.AppWallSettings;
import com.torrivio.screenshot.R;
import com.torrivio.screenshot.ScreenshotService;
import com.torrivio.screenshot.ScreenshotSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Looks the id up in the dialog's own view tree rather than the activity's; an id missing from
	 * the dialog yields null, and the call then throws NullPointerException, which fails the test.
	 */
	static void click(Dialog dialog, int buttonId) {
		dialog.findViewById(buttonId).performClick();
	}

	static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
	}

	/**
	 * The default button is marked by a bold typeface, and the check compares by identity with the
	 * shared Typeface.DEFAULT_BOLD instance, so a bold typeface obtained any other way reads as
	 * not emphasized.
	 */
	static boolean emphasized(Dialog dialog, int buttonId) {
		return ((Button) dialog.findViewById(buttonId)).getTypeface() == Typeface.DEFAULT_BOLD;
	}

	private static int visibility(ScreenshotMain main, int id) {
		return main.findViewById(id).getVisibility();
	}

	@Test
	public void launcherShowsStartWhileCaptureIsOffAndStopWhileOn() {
		// With no stored capture flag, Start is shown, Stop is gone, and no service start is
		// recorded, so getNextStartedService returns null.
		ScreenshotMain main = Robolectric.setupActivity(ScreenshotMain.class);
		assertEquals(View.VISIBLE, visibility(main, R.id.start_capture));
		assertEquals(View.GONE, visibility(main, R.id.stop_capture));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// The flag is written before a second activity is built, because the buttons and the
		// service start are decided while the activity is set up; the first activity is not
		// checked again.
		ScreenshotSettings.setScreenshotOn(main, true);
		main = Robolectric.setupActivity(ScreenshotMain.class);
		assertEquals(View.GONE, visibility(main, R.id.start_capture));
		assertEquals(View.VISIBLE, visibility(main, R.id.stop_capture));
		assertEquals(ScreenshotService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void startOpensIcsDialogWhoseOkStartsCaptureAndStopEndsIt() {
		ScreenshotMain main = Robolectric.setupActivity(ScreenshotMain.class);
		main.findViewById(R.id.start_capture).performClick();
		// getLatestDialog returns the most recently shown dialog, here the one the Start click
		// opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Start shows the not_rooted_ics text with a single button: the negative one is gone and
		// the positive one is bold.
		assertEquals(main.getString(R.string.not_rooted_ics), message(dialog));
		assertEquals(View.GONE, dialog.findViewById(R.id.dialog_negative).getVisibility());
		assertTrue(emphasized(dialog, R.id.dialog_positive));

		// OK closes the dialog, stores the flag, starts the service and swaps the buttons without
		// finishing, so the same activity can take the Stop click below.
		click(dialog, R.id.dialog_positive);
		assertFalse(dialog.isShowing());
		assertTrue(ScreenshotSettings.screenshotOn(main));
		assertEquals(ScreenshotService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		assertEquals(View.VISIBLE, visibility(main, R.id.stop_capture));
		assertFalse(main.isFinishing());

		// Stop undoes each step: it clears the flag, records a stopped service and shows Start
		// again.
		main.findViewById(R.id.stop_capture).performClick();
		assertFalse(ScreenshotSettings.screenshotOn(main));
		assertEquals(ScreenshotService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		assertEquals(View.VISIBLE, visibility(main, R.id.start_capture));
		assertEquals(View.GONE, visibility(main, R.id.stop_capture));
	}

	@Test
	public void backOpensExitDialogWhoseMoreAppsOpensTheWallAndExitFinishes() {
		// Keeping the controller lets the test replay pause and resume on this same instance,
		// which setupActivity alone does not allow.
		ActivityController<ScreenshotMain> controller = Robolectric.buildActivity(ScreenshotMain.class).setup();
		ScreenshotMain main = controller.get();
		// No wall show time has been stored yet, so the promote hint starts visible.
		assertEquals(View.VISIBLE, visibility(main, R.id.promote_hint));
		// onKeyDown returns true for Back, so the key is consumed and the exit dialog opens
		// instead of the activity closing.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.common_exit_confirm), message(dialog));
		// In the exit dialog the bold default is the negative button, which leads to the app wall;
		// the positive button exits.
		assertTrue(emphasized(dialog, R.id.dialog_negative));
		assertFalse(emphasized(dialog, R.id.dialog_positive));

		// Opening the wall passes ScreenshotMain.AD_ID as an extra and stamps the last wall show
		// time, which the hint checks below depend on.
		click(dialog, R.id.dialog_negative);
		Intent wall = shadowOf(main).getNextStartedActivity();
		assertEquals(AppWallActivity.class.getName(), wall.getComponent().getClassName());
		assertEquals(ScreenshotMain.AD_ID, wall.getStringExtra(AppWallActivity.AD_ID));
		assertTrue(AppWallSettings.getLastAppWallShowTime(main) > 0);
		// back from the wall: the promote hint stays hidden for two days
		controller.pause().resume();
		assertEquals(View.INVISIBLE, visibility(main, R.id.promote_hint));
		// 172800000 ms is 2 × 24 × 3600 × 1000, and one more second puts the stamp just outside
		// the window, so the next resume shows the hint again.
		AppWallSettings.setLastAppWallShowTime(main, System.currentTimeMillis() - 172800000L - 1000);
		controller.pause().resume();
		assertEquals(View.VISIBLE, visibility(main, R.id.promote_hint));

		// A second Back opens a fresh exit dialog, and its positive button finishes the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(ShadowDialog.getLatestDialog(), R.id.dialog_positive);
		assertTrue(main.isFinishing());
	}

	@Test
	public void buttonsOpenSettingsAppWallAndProPage() {
		ScreenshotMain main = Robolectric.setupActivity(ScreenshotMain.class);
		// Each click records one started activity, and getNextStartedActivity takes them off in
		// order, so each assertion reads the intent of the click just before it; both the
		// more-apps button and the promote hint open the wall.
		main.findViewById(R.id.settings_btn).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.more_apps_btn).performClick();
		assertEquals(AppWallActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.promote_hint).performClick();
		assertEquals(AppWallActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.remove_ad_btn).performClick();
		assertEquals("market://details?id=com.torrivio.screenshotpro", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void rootedDialogsBuildTheirContent() {
		ScreenshotMain main = Robolectric.setupActivity(ScreenshotMain.class);
		// showDialog(0) builds a dialog whose message view is gone and whose content group holds
		// the touch_hint text instead.
		main.showDialog(0);
		Dialog hint = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, hint.findViewById(R.id.dialog_message).getVisibility());
		// getChildAt(1) relies on the order of views inside dialog_content: the hint text must
		// remain the second child.
		TextView touchHint = (TextView) ((ViewGroup) hint.findViewById(R.id.dialog_content)).getChildAt(1);
		assertEquals(main.getString(R.string.touch_hint), touchHint.getText().toString());
		// Id 1 shows the not_rooted text with a bold negative button, and that button starts a web
		// search whose data string begins with the prefix checked below.
		main.showDialog(1);
		Dialog notRooted = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.not_rooted), message(notRooted));
		assertTrue(emphasized(notRooted, R.id.dialog_negative));
		click(notRooted, R.id.dialog_negative);
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("http://www.google.com/search?q=root+"));
	}
}
