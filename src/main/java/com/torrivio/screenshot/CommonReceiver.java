/*
 * Starts ScreenshotService for any broadcast it receives, but only while ScreenshotSettings
 * reports screenshots switched on.
 */
package com.torrivio.screenshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CommonReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (ScreenshotSettings.screenshotOn(context)) {
			Intent intent1 = new Intent(context, ScreenshotService.class);
			context.startService(intent1);
		}
	}
}
