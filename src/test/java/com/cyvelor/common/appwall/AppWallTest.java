/*
 * Robolectric tests of the app wall as it is reached from the main screen. install() registers
 * fake packages with the shadow package manager. openFromMainScreen clicks the more-apps button
 * and starts AppWallActivity with the intent that click fired. talk reads the talk text. The tests
 * check that installed apps and the screenshot app are left out of the list, the talk text, and
 * the delayed market link.
 */
package com.cyvelor.common.appwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.torrivio.screenshot.R;
import com.torrivio.screenshot.ui.ScreenshotMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppWallTest {
	private static void install(String... packages) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		for (String p : packages) {
			PackageInfo info = new PackageInfo();
			info.packageName = p;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = p;
			pm.installPackage(info);
		}
	}

	private static AppWallActivity openFromMainScreen() {
		ScreenshotMain main = Robolectric.setupActivity(ScreenshotMain.class);
		main.findViewById(R.id.more_apps_btn).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(AppWallActivity.class, intent).setup().get();
	}

	private static String talk(AppWallActivity wall) {
		return ((TextView) wall.findViewById(R.id.talk_text)).getText().toString();
	}

	@Test
	public void listsUninstalledAppsAndOpensTheLastTappedOnesMarketPage() {
		// With one of the promoted apps installed, five remain to be listed.
		install(AppWallAdapter.TASK_KILLER_PKG_NAME);
		AppWallActivity wall = openFromMainScreen();
		ListView list = (ListView) wall.findViewById(R.id.promote_list);
		assertEquals(5, list.getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			String pkg = wall.mAdapter.getPromotePkgName(i);
			assertFalse(pkg.equals(AppWallAdapter.TASK_KILLER_PKG_NAME) || pkg.equals(AppWallAdapter.SCREENSHOT_PKG_NAME));
		}
		assertEquals(wall.getString(R.string.app_wall_talk_1), talk(wall));

		// Two quick taps: the talk text changes, and exactly one market page opens, for the second
		// row, 1200 ms later. At 1199 ms nothing has started yet, and after the page opens nothing
		// else is pending.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		assertFalse(wall.getString(R.string.app_wall_talk_1).equals(talk(wall)));
		ShadowLooper.idleMainLooper(1199, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(wall).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals("market://details?id=" + wall.mAdapter.getPromotePkgName(1),
				shadowOf(wall).getNextStartedActivity().getDataString());
		assertNull(shadowOf(wall).getNextStartedActivity());
	}

	@Test
	public void allInstalledLeavesTheListEmpty() {
		// With all six promoted packages installed, nothing is left to list, and the talk text
		// switches to the all-installed message.
		install(AppWallAdapter.TASK_KILLER_PKG_NAME, AppWallAdapter.APPS_LOCKER_PKG_NAME,
				AppWallAdapter.CALL_RECORDER_PKG_NAME, AppWallAdapter.VOICE_RECORDER_PKG_NAME,
				AppWallAdapter.VOLUME_CONTROL_PKG_NAME, AppWallAdapter.LOCK_SCREEN_PKG_NAME);
		AppWallActivity wall = openFromMainScreen();
		assertEquals(0, wall.mAdapter.getCount());
		assertEquals(wall.getString(R.string.app_wall_talk_all_installed), talk(wall));
	}
}
