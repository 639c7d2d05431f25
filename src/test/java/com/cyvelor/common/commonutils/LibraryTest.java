/*
 * Robolectric tests of the shared helpers in CommonUtilities, CommonUtils and ShellCommand: the
 * share chooser, the two exit dialogs, package lookups, locale and network checks, and the shell
 * exit value. Each test runs on a bare Activity or on the application context and reads started
 * intents from Robolectric's shadows.
 */
package com.cyvelor.common.commonutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cyvelor.common.appwall.AppWallActivity;
import com.torrivio.screenshot.R;
import com.torrivio.screenshot.ShellCommand;
import com.torrivio.screenshot.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	@Test
	public void shareSendsNameAndMarketLinkThroughAChooser() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		CommonUtilities.doShare(activity, R.string.screenshot_app_name);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the app name string, ": ", and the market link to this package.
		assertEquals("Easy Screenshot: market://details?id=com.torrivio.screenshot", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void exitDialogsFinishOrOpenTheAppWall() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		Dialog exit = CommonUtilities.createExitConfirmDialogWithInterstitial(activity, "ad", "interstitial");
		exit.show();
		// In the interstitial exit dialog, the negative button starts the app wall with the ad id
		// passed through, and the dialog is closed after the click.
		exit.findViewById(R.id.dialog_negative).performClick();
		Intent wall = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppWallActivity.class.getName(), wall.getComponent().getClassName());
		assertEquals("ad", wall.getStringExtra(AppWallActivity.AD_ID));
		assertFalse(exit.isShowing());
		exit = CommonUtilities.createExitConfirmDialog(activity, "ad");
		exit.show();
		// In the plain exit dialog, the positive button finishes the activity.
		exit.findViewById(R.id.dialog_positive).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void installedAppsAreFoundByPackageName() {
		Context context = RuntimeEnvironment.getApplication();
		// null, empty and unknown names all count as not installed; only the test's own package is
		// found.
		assertFalse(CommonUtilities.isAppInstalled(context, null));
		assertFalse(CommonUtilities.isAppInstalled(context, ""));
		assertFalse(CommonUtilities.isAppInstalled(context, "com.example.none"));
		assertTrue(CommonUtilities.isAppInstalled(context, context.getPackageName()));
		assertFalse(CommonUtils.isAppInstalled(context, "com.example.none"));
		assertTrue(CommonUtils.isAppInstalled(context, context.getPackageName()));
		// The test environment has no market, so this check is expected to report false.
		assertFalse(CommonUtils.isMarketAvilible(context));
	}

	@Test
	public void commonUtilsReadLocaleNetworkAndRoot() {
		Locale saved = Locale.getDefault();
		try {
			// Cases checked: zh-TW is not simple Chinese, while en-CN and a bare zh both are.
			Locale.setDefault(new Locale("zh", "TW"));
			assertFalse(CommonUtils.isSimpleChinese());
			Locale.setDefault(new Locale("en", "CN"));
			assertTrue(CommonUtils.isSimpleChinese());
			Locale.setDefault(new Locale("zh"));
			assertTrue(CommonUtils.isSimpleChinese());
		} finally {
			// Restored in finally so later tests in the same JVM keep the original default locale.
			Locale.setDefault(saved);
		}
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(CommonUtils.hasActiveNetwork(context));
		// Once the active network is cleared, hasActiveNetwork reports false.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(CommonUtils.hasActiveNetwork(context));
		// no su binary on this host
		assertFalse(CommonUtils.isRootPower());
	}

	@Test
	public void shellCommandReturnsTheShellsExitValue() {
		// The result is the shell's exit value: "true" gives 0, and "echo x" followed by "exit 3"
		// gives 3.
		assertEquals(0, ShellCommand.runShellCommandsUnderNonRoot("true"));
		assertEquals(3, ShellCommand.runShellCommandsUnderNonRoot("echo x", "exit 3"));
	}
}
