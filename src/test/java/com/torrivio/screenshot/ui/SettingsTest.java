/*
 * Exercises the settings screen and the screens it opens, namely the skin picker, the folder
 * picker, the app wall and the confirm screen. Robolectric does not launch the activity that an
 * intent names, so each recorded intent is used to build that activity directly. Results are
 * carried back by hand: the picker's result code and intent are passed to receiveResult on the
 * settings shadow. Colours are read as ColorDrawable backgrounds and current text colours, so a
 * view with any other kind of background makes a helper throw ClassCastException.
 */
package com.torrivio.screenshot.ui;

import static com.torrivio.screenshot.ui.MainScreenTest.click;
import static com.torrivio.screenshot.ui.MainScreenTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelor.common.appwall.AppWallActivity;
import com.cyvelor.common.customdialog.SelDirActivity;
import com.cyvelor.common.skins.SkinsActivity;
import com.torrivio.screenshot.R;
import com.torrivio.screenshot.ScreenshotSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static int background(Activity a, int id) {
		return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
	}

	private static int textColor(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getCurrentTextColor();
	}

	@Test
	public void chosenSkinRecoloursEveryScreen() {
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		// The default colours are taken before any skin is chosen, and the main screen built next
		// must match the settings title colour.
		int defaultTitle = background(settings, R.id.title_bar);
		int defaultText = textColor(settings, R.id.settings_title_1);
		ScreenshotMain main = Robolectric.setupActivity(ScreenshotMain.class);
		assertEquals(defaultTitle, background(main, R.id.main_title));

		settings.findViewById(R.id.change_skin_btn).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(SkinsActivity.class.getName(), intent.getComponent().getClassName());
		// The intent that opens the skins screen must carry a non-empty AD_ID extra.
		assertTrue(intent.getStringExtra(SkinsActivity.AD_ID).length() > 0);
		SkinsActivity skins = Robolectric.buildActivity(SkinsActivity.class, intent).setup().get();
		ListView list = (ListView) skins.findViewById(R.id.skin_list);
		// Three skins are listed; clicking position 0 (with a null view and id 0) picks the first
		// and closes the picker.
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertTrue(skins.isFinishing());

		// The still-open settings activity only shows the new skin after a pause and resume.
		controller.pause().resume();
		int title = background(settings, R.id.title_bar);
		assertTrue(title != defaultTitle);
		// The earlier main activity was built before the change, so its parent layout keeps the
		// default colour and must now differ from the recoloured settings layout.
		assertTrue(background(settings, R.id.parent_layout) != background(main, R.id.parent_layout));
		assertTrue(textColor(settings, R.id.settings_title_1) != defaultText);
		main = Robolectric.setupActivity(ScreenshotMain.class);
		assertEquals(title, background(main, R.id.main_title));
		AppWallActivity wall = Robolectric.setupActivity(AppWallActivity.class);
		assertEquals(title, background(wall, R.id.main_title));
		ListView apps = (ListView) wall.findViewById(R.id.promote_list);
		// getView(0, null, apps) inflates the first row anew, so its title colour reflects the
		// skin chosen above.
		TextView row = (TextView) apps.getAdapter().getView(0, null, apps).findViewById(R.id.app_wall_item_title);
		assertTrue(row.getCurrentTextColor() != defaultText);
	}

	@Test
	public void folderPickerChangesTheSaveFolder() throws Exception {
		// Storage must read as mounted for the picker to open; with MEDIA_REMOVED at the end, the
		// same button shows a toast and starts nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File shots = new File(Environment.getExternalStorageDirectory(), "myshots");
		shots.mkdirs();
		Robolectric.setupActivity(ScreenshotMain.class);
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		settings.findViewById(R.id.change_dir).performClick();
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(SelDirActivity.class.getName(), request.intent.getComponent().getClassName());

		// the save folder does not exist yet: the picker opens at the storage root
		SelDirActivity picker = Robolectric.buildActivity(SelDirActivity.class, request.intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.dir_list);
		// Row 0 is the parent entry "..", so the loop scans from row 1 until it reaches the row
		// named myshots.
		assertEquals("..", list.getAdapter().getItem(0));
		int myshots = 1;
		while (!"myshots".equals(list.getAdapter().getItem(myshots))) {
			myshots++;
		}
		// Entering the folder shows its path. Going up with row 0 and then back in at the same
		// position checks that navigation round-trips before Select, which assumes the listing
		// order stays the same.
		list.performItemClick(null, myshots, myshots);
		assertEquals(shots.getPath(), ((TextView) picker.findViewById(R.id.current_dir)).getText().toString());
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, myshots, myshots);
		picker.findViewById(R.id.select_btn).performClick();
		ShadowActivity result = shadowOf(picker);
		// Select returns RESULT_OK with an intent addressed to SettingsActivity.
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		assertEquals(SettingsActivity.class.getName(), result.getResultIntent().getComponent().getClassName());

		// receiveResult delivers the picker's result to the settings activity, and both the shown
		// folder and the stored folder gain a trailing slash.
		shadowOf(settings).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
		assertEquals(shots.getPath() + "/", ((TextView) settings.findViewById(R.id.directory_value)).getText().toString());
		assertEquals(shots.getPath() + "/", ScreenshotSettings.saveDir(settings));
		// Saving one shot through the confirm screen must put exactly one file into the folder
		// created above, which shows that the new save folder is in use.
		Intent shot = new Intent().putExtra(ScreenshotConfirm.FILE_PATH, ConfirmTest.writeShot("Screenshot_2.png").getPath());
		Robolectric.buildActivity(ScreenshotConfirm.class, shot).setup().get().findViewById(R.id.save_btn).performClick();
		assertEquals(1, shots.listFiles().length);

		// Clearing the recorded starts lets the null check below show that the second click
		// started nothing.
		shadowOf(settings).clearNextStartedActivities();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		settings.findViewById(R.id.change_dir).performClick();
		assertEquals(settings.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void pickerCancelLeavesTheFolder() {
		// A picker built with no intent still answers Cancel with RESULT_CANCELED.
		SelDirActivity picker = Robolectric.setupActivity(SelDirActivity.class);
		picker.findViewById(R.id.cancel_btn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}

	@Test
	public void aboutFeedbackRateRemoveAdsAndBack() {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		settings.findViewById(R.id.about_btn).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		// The about message joins the app name, version and support contact with newlines, and its
		// negative button opens the app wall.
		assertEquals("Easy Screenshot\nVersion 1.0\nSupport: support@mail.example", message(about));
		click(about, R.id.dialog_negative);
		assertEquals(AppWallActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		settings.findViewById(R.id.feedback_btn).performClick();
		// In the feedback dialog the negative button sends an ACTION_SENDTO intent with a mailto
		// data string.
		click(ShadowDialog.getLatestDialog(), R.id.dialog_negative);
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@mail.example", mail.getDataString());

		settings.findViewById(R.id.rate_us_btn).performClick();
		// Rate-us opens the store page of this app's package, while remove-ads opens the page of
		// the pro package.
		click(ShadowDialog.getLatestDialog(), R.id.dialog_negative);
		assertEquals("market://details?id=com.torrivio.screenshot", shadowOf(settings).getNextStartedActivity().getDataString());
		settings.findViewById(R.id.remove_ad_btn).performClick();
		assertEquals("market://details?id=com.torrivio.screenshotpro", shadowOf(settings).getNextStartedActivity().getDataString());
		settings.findViewById(R.id.back_btn).performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void sendEmailWithNoMailAppKeepsTheScreen() {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		// checkActivities(true) makes startActivity throw when no activity resolves the intent, as
		// happens with no mail app installed, so the test passes only if the screen handles that
		// failure and stays open.
		shadowOf(settings.getApplication()).checkActivities(true);
		settings.findViewById(R.id.feedback_btn).performClick();
		click(ShadowDialog.getLatestDialog(), R.id.dialog_negative);
		assertFalse(settings.isFinishing());
	}
}
