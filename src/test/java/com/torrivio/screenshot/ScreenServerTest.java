/*
 * Checks screenshots against a known picture. Before the tests, a separate Java process runs
 * stubs/asl-native/AslNative.java with a PNG of the W by H pattern held in sScreen, and
 * assertIsTheScreen compares every pixel the app writes with that pattern. One test binds the
 * service and calls IScreenshotProvider.takeScreenshot. The other drives DeskIcon by touch, then
 * checks the stored position and the shot a tap triggers. The process lives for the whole class
 * and is ended in stopServer.
 */
package com.torrivio.screenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;

import com.torrivio.screenshot.ui.ScreenshotConfirm;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Runs against the stand-in of the native screen server, serving a PNG made here. */
@RunWith(RobolectricTestRunner.class)
public class ScreenServerTest {
	/**
	 * Picture size; assertIsTheScreen reads exactly this many pixels.
	 */
	private static final int W = 30, H = 20;
	private static Process sServer;
	/**
	 * Expected pixels in row-major order, shared by setup and by every comparison.
	 */
	private static int[] sScreen = new int[W * H];

	@BeforeClass
	public static void startServer() throws Exception {
		for (int i = 0; i < sScreen.length; i++) {
			// Alpha is forced to FF and the low 24 bits come from i*2711, so neighbouring pixels
			// differ: pixel 1 is 0xFF000A97 and pixel 2 is 0xFF00152E.
			sScreen[i] = 0xFF000000 | (i * 2711 & 0xFFFFFF);
		}
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, W, H, sScreen, 0, W);
		File png = File.createTempFile("screen", ".png");
		png.deleteOnExit();
		ImageIO.write(image, "png", png);
		// Runs the .java source directly with the current JVM's java launcher; inheritIO sends the
		// process output to the test log.
		sServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/asl-native/AslNative.java",
				png.getPath()).inheritIO().start();
		// Tries to connect to the port up to 300 times, 100 ms apart, about 30 s in all; the first
		// successful connection returns, and after 300 failures the method returns anyway.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("localhost", 42128)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		sServer.destroy();
		// waitFor blocks until the process has actually exited.
		sServer.waitFor();
	}

	private static void assertIsTheScreen(String path) {
		Bitmap shot = BitmapFactory.decodeFile(path);
		int[] pixels = new int[W * H];
		shot.getPixels(pixels, 0, W, 0, 0, W, H);
		assertEquals(H, shot.getHeight());
		assertArrayEquals(sScreen, pixels);
	}

	@Test
	public void boundProviderReturnsAPngOfTheScreen() throws Exception {
		Intent bind = new Intent(ScreenshotService.BIND);
		ScreenshotService service = Robolectric.buildService(ScreenshotService.class, bind).create().get();
		IScreenshotProvider provider = IScreenshotProvider.Stub.asInterface(service.onBind(bind));
		assertTrue(provider.isAvailable());
		String path = provider.takeScreenshot();
		// The provider writes shot.png into the service's files directory and returns that path.
		assertEquals(service.getFilesDir().getPath() + "/shot.png", path);
		assertIsTheScreen(path);
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time, event time and meta state are all 0; only the action and coordinates matter.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void deskIconMovesOnDragAndTakesTheShotOnTap() {
		ScreenshotService service = Robolectric.buildService(ScreenshotService.class).create().get();
		DeskIcon icon = new DeskIcon(service, service);
		// Before any position is stored, the icon defaults to the right edge at half the screen
		// height.
		assertEquals(service.getResources().getDisplayMetrics().widthPixels, ScreenshotSettings.iconX(service));
		assertEquals(service.getResources().getDisplayMetrics().heightPixels / 2, ScreenshotSettings.iconY(service));
		service.mDeskIcon = icon;
		ScreenshotSettings.setScreenshotOn(service, true);
		ScreenshotService.showIcon(service);
		// showIcon only sends a start intent; passing that intent to onStartCommand and running
		// the looper is what attaches the icon's layout.
		service.onStartCommand(shadowOf(service).getNextStartedService(), 0, 1);
		ShadowLooper.idleMainLooper();
		assertTrue(icon.mLayout.isAttachedToWindow());
		ScreenshotService.hideIcon(service);
		service.onStartCommand(shadowOf(service).getNextStartedService(), 0, 2);
		ShadowLooper.idleMainLooper();
		assertFalse(icon.mLayout.isAttachedToWindow());
		icon.show();
		ShadowLooper.idleMainLooper();

		touch(icon.mNormalIcon, MotionEvent.ACTION_DOWN, 10, 10);
		touch(icon.mNormalIcon, MotionEvent.ACTION_MOVE, 110, 210);
		touch(icon.mNormalIcon, MotionEvent.ACTION_UP, 110, 210);
		// The drag from (10,10) to (110,210) moves the icon by the finger's offset of (100,200)
		// and stores that position.
		assertEquals(100, ScreenshotSettings.iconX(service));
		assertEquals(200, ScreenshotSettings.iconY(service));

		touch(icon.mNormalIcon, MotionEvent.ACTION_DOWN, 10, 10);
		// A 2 px move counts as a tap: the position stays at 100, the icon is detached within 100
		// ms, and after another 100 ms the confirm screen starts with the path of a picture equal
		// to sScreen.
		touch(icon.mNormalIcon, MotionEvent.ACTION_UP, 12, 12);
		assertEquals(100, ScreenshotSettings.iconX(service));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertFalse(icon.mLayout.isAttachedToWindow());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Intent confirm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ScreenshotConfirm.class.getName(), confirm.getComponent().getClassName());
		assertIsTheScreen(confirm.getStringExtra(ScreenshotConfirm.FILE_PATH));
	}
}
