/*
 * Robolectric tests of ScreenshotService's wiring: starting capture from the main screen, the file
 * observer that reacts to new shots, the foreground notification toggled from SettingsActivity,
 * the boot receiver, and binding the provider while no screen server runs. Each test hands the
 * intent that the UI or receiver started to onStartCommand and advances the main looper to run
 * delayed work.
 */
package com.torrivio.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.widget.CheckBox;

import com.torrivio.screenshot.ui.ScreenshotConfirm;
import com.torrivio.screenshot.ui.ScreenshotMain;
import com.torrivio.screenshot.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void startedServiceWatchesScreenshotsAndOpensConfirmAfterCloseWrite() {
		// Mounted storage lets the service create Pictures/Screenshots on external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ScreenshotMain main = Robolectric.setupActivity(ScreenshotMain.class);
		main.findViewById(R.id.start_capture).performClick();
		// Starting capture goes through a confirm dialog, and its positive button is what starts
		// the service.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		Intent start = shadowOf(main).getNextStartedService();
		// The recorded start intent is replayed into a service built by Robolectric.
		ScreenshotService service = Robolectric.buildService(ScreenshotService.class, start).create().startCommand(0, 1).get();
		File shots = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
		assertTrue(shots.isDirectory());

		// the kernel's CLOSE_WRITE, which Robolectric's observer never reports
		service.mObserver.onEvent(FileObserver.CLOSE_WRITE, "Screenshot_1.png");
		// The confirm screen opens 500 ms after the event: nothing at 499 ms, then it starts with
		// the full path of the shot.
		ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(app()).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		Intent confirm = shadowOf(app()).getNextStartedActivity();
		assertEquals(ScreenshotConfirm.class.getName(), confirm.getComponent().getClassName());
		assertEquals(new File(shots, "Screenshot_1.png").getPath(), confirm.getStringExtra(ScreenshotConfirm.FILE_PATH));

		// Here a CLOSE_WRITE on a PNG followed by a MODIFY on the same file, then a CLOSE_WRITE on
		// a text file, start no confirm screen within a second.
		service.mObserver.onEvent(FileObserver.CLOSE_WRITE, "Screenshot_2.png");
		service.mObserver.onEvent(FileObserver.MODIFY, "Screenshot_2.png");
		service.mObserver.onEvent(FileObserver.CLOSE_WRITE, "notes.txt");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void notificationFollowsTheSettingsToggle() {
		ScreenshotService service = Robolectric.buildService(ScreenshotService.class).create().get();
		ShadowService shadow = shadowOf(service);
		// On create the service goes foreground with a notification built from
		// notification_layout, and tapping it opens the main screen.
		Notification note = shadow.getLastForegroundNotification();
		assertEquals(R.layout.notification_layout, note.contentView.getLayoutId());
		assertEquals(ScreenshotMain.class.getName(),
				shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
		assertFalse(shadow.isForegroundStopped());

		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		CheckBox checkbox = (CheckBox) settings.findViewById(R.id.notification_icon_checkbox);
		assertTrue(checkbox.isChecked());
		// Each switch click flips the checkbox and starts the service; replaying that intent
		// leaves the foreground state or enters it again.
		settings.findViewById(R.id.notification_icon_switch).performClick();
		assertFalse(checkbox.isChecked());
		service.onStartCommand(shadowOf(settings).getNextStartedService(), 0, 2);
		assertTrue(shadow.isForegroundStopped());

		settings.findViewById(R.id.notification_icon_switch).performClick();
		assertTrue(checkbox.isChecked());
		service.onStartCommand(shadowOf(settings).getNextStartedService(), 0, 3);
		assertFalse(shadow.isForegroundStopped());
	}

	@Test
	public void bootStartsTheServiceOnlyWhileCaptureIsOn() {
		// With capture off, which is the default here, boot starts nothing; after
		// setScreenshotOn(true) the same broadcast starts ScreenshotService.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app()).getNextStartedService());
		ScreenshotSettings.setScreenshotOn(app(), true);
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(ScreenshotService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void providerWithoutNativeServerIsUnavailable() throws Exception {
		// setPackage limits resolution to this app, and resolveService confirms that the BIND
		// action maps to ScreenshotService.
		Intent bind = new Intent(ScreenshotService.BIND).setPackage(app().getPackageName());
		assertEquals(ScreenshotService.class.getName(), app().getPackageManager().resolveService(bind, 0).serviceInfo.name);
		ScreenshotService service = Robolectric.buildService(ScreenshotService.class, bind).create().get();
		IScreenshotProvider provider = IScreenshotProvider.Stub.asInterface(service.onBind(bind));
		// No server is started in this class, so the provider reports itself unavailable and
		// takeScreenshot returns null.
		assertFalse(provider.isAvailable());
		assertNull(provider.takeScreenshot());
	}
}
