/*
 * Watches one path for file creation only; onEvent ignores every event it receives.
 */
package com.torrivio.screenshot;

import android.os.FileObserver;

public class MyFileObserver extends FileObserver {
	boolean mDirExist = false;

	public MyFileObserver(String path) {
		super(path, FileObserver.CREATE);
	}

	@Override
	public void onEvent(int event, String path) {
	}
}
