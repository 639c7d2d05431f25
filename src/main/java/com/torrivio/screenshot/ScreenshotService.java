/*
 * Runs a background service that captures the screen in one of two ways. With root on SDK levels
 * below 14, it copies a bundled native executable into the app's files directory and starts it
 * unless something already answers on the local port. It then shows a desktop icon, and bound
 * clients call takeScreenshot, which asks that process over a localhost socket for raw pixels,
 * writes a PNG rotated to match the display and returns its path. Otherwise it watches the
 * external Pictures/Screenshots folder and opens a confirm screen for each finished Screenshot*
 * file. Start intents carry an int command that shows or hides the icon or toggles the foreground
 * notification.
 */
package com.torrivio.screenshot;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.torrivio.screenshot.ui.ScreenshotConfirm;
import com.torrivio.screenshot.ui.ScreenshotMain;
import com.torrivio.screenshot.utils.CommonUtils;
import com.torrivio.screenshot.utils._MyLog;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.List;

public class ScreenshotService extends Service {
	public final static String BIND = "com.torrivio.screenshot.ScreenshotService.BIND";
	/**
	 * Connect timeout in milliseconds for the capture socket; the liveness probe in
	 * isNativeRunning uses a much shorter 10 ms.
	 */
	private final static int TIMEOUT = 1000;	// screenshot time out
	private final static int PORT = 42128;
	/**
	 * Result slot for isNativeRunning, written by the probe thread and read by the caller, both
	 * under mDetectNativeLock.
	 */
	static boolean running = true;
	static Object mDetectNativeLock = new Object();
	static Object mShotLock = new Object();
	/**
	 * Result slot for retreiveRawScreenshot, filled by the socket thread under mShotLock; null
	 * means the capture failed.
	 */
	static Screenshot shotRet = null;
	DeskIcon mDeskIcon;
	MyFileObserver mObserver;
	/**
	 * Full path of the screenshot waiting to be confirmed; cleared on MODIFY so a file still being
	 * written is not offered.
	 */
	String mShotFile;
	String mShotsPath;
	boolean mShowNote = false;
	/**
	 * Bound to the thread that constructs the service, so runnables posted from the observer's
	 * thread run there instead.
	 */
	Handler mHandler = new Handler();
	
	public ScreenshotService() {
	}

	@Override
	public void onCreate() {
		boolean isRoot = CommonUtils.isRootPower();
		// The native socket route is used only when both conditions hold; every other device falls
		// back to watching the system screenshot folder.
		if (isRoot && Build.VERSION.SDK_INT < 14) {
			// Replaces the executable on every create, then starts it only if the port probe finds
			// nothing listening.
			copyFile2Dest(this, "asl-native");
			if (!isNativeRunning()) {
				runNativeService();
			}
			mDeskIcon = new DeskIcon(this, this);
			mDeskIcon.show();
		} else {
			mShotsPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			// An empty external storage path leaves mObserver null, so no folder is watched and
			// onDestroy skips it.
			if (mShotsPath != null && mShotsPath.length() > 0) {
				if (!mShotsPath.endsWith("/")) {
					mShotsPath += "/";
				}
				mShotsPath += "Pictures/Screenshots/";
				File fi = new File(mShotsPath);
				if (!fi.exists()) {
					fi.mkdirs();
				}
				mObserver = new MyFileObserver(mShotsPath);
				mObserver.startWatching();
			}

		}
		// Reset before showNote so its guard lets the first notification through.
		mShowNote = false;
		if (ScreenshotSettings.showNotification(this)) {
			showNote();
		}
	}
	
	/**
	 * Guarded by mShowNote so startForeground runs once until hideNote clears the flag; tapping
	 * the notification opens ScreenshotMain.
	 */
	private void showNote() {
    	if (!mShowNote) {
	    	Notification note = new Notification(R.drawable.note_icon, "", System.currentTimeMillis());
	    	RemoteViews view = new RemoteViews(this.getPackageName(),R.layout.notification_layout);	
	    	PendingIntent pIntent = PendingIntent.getActivity(this, 0, new Intent(this, ScreenshotMain.class), 0);
	    	String app = getResources().getString(R.string.screenshot_app_name);
	    	note.setLatestEventInfo(this, app, "", pIntent);
	    	note.contentView = view;
	    	note.flags |= Notification.FLAG_AUTO_CANCEL;
	    	note.contentIntent = pIntent;

	    	startForeground(0x218, note);
	    	mShowNote = true;
    	}
    }
    
    private void hideNote() {
    	if (mShowNote) {
    		mShowNote = false;
    		// Passing true also removes the notification that showNote posted.
    		stopForeground(true);
    	}
    }

	@Override
	public void onDestroy() {
		// Releasing the icon and stopping the observer ends their callbacks into this service.
		if (mDeskIcon != null) {
			mDeskIcon.release();
			mDeskIcon = null;
		}
		if (mObserver != null) {
			mObserver.stopWatching();
			mObserver = null;
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The caller holds the lock while starting the probe thread, which cannot enter its own
	 * synchronized block until wait() releases it, so notify cannot fire before the caller is
	 * waiting. Returns true only if a connect to localhost on PORT succeeds within 10 ms.
	 */
	@SuppressWarnings("deprecation")
	private boolean isNativeRunning() {
		synchronized (mDetectNativeLock) {
			// Defaults to true; only a failed connect clears it.
			running = true;
			new Thread() {
				public void run() {
					synchronized (mDetectNativeLock) {
						try {
							Socket sock = new Socket();
							sock.connect(
									new InetSocketAddress("localhost", PORT),
									10);
							sock.close();
						} catch (Exception e) {
							running = false;
						}
						mDetectNativeLock.notify();
					}
				}
			}.start(); // Run thread
			try {
				mDetectNativeLock.wait();
			} catch (Exception e) {
			}
			return running;
		}
	}
	
	@SuppressWarnings("deprecation")
	private int getScreenRotation() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

		Display disp = wm.getDefaultDisplay();
		int screenRotation = 0;
		try {
			// Display.getRotation() is looked up by reflection as it may be missing
			Class<?> displayClass = disp.getClass();
			Method getRotation = displayClass.getMethod("getRotation");
			int rotation = (Integer) (getRotation.invoke(disp));

			switch (rotation) {
			case Surface.ROTATION_90:
				screenRotation = 90;
				break;
			case Surface.ROTATION_270:
				screenRotation = 270;
				break;
			case Surface.ROTATION_180:
				screenRotation = 180;
				break;
			default:
				break;
			}
		} catch (NoSuchMethodException e) {

			int orientation = disp.getOrientation();
			if (orientation == Configuration.ORIENTATION_UNDEFINED) {
				orientation = getResources().getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_UNDEFINED) {
					// Equal sides count as square, which the mapping below turns into 90.
					if ( disp.getWidth() == disp.getHeight() ) {
						orientation = Configuration.ORIENTATION_SQUARE;
					} else { 
						if(disp.getWidth() < disp.getHeight() )
							orientation = Configuration.ORIENTATION_PORTRAIT;
						else
							orientation = Configuration.ORIENTATION_LANDSCAPE;
					}
				}
			}
			screenRotation = (orientation == Configuration.ORIENTATION_PORTRAIT) ? 0
					: 90;
		} catch (Exception e) {
		}

		return screenRotation;
	}

	/**
	 * Raw capture as sent by the native process: bpp is bits per pixel and pixels holds
	 * width*height*bpp/8 bytes.
	 */
	class Screenshot {
		public int width;
		public int height;
		public int bpp;
		public Buffer pixels;

		/**
		 * Checks only that the buffer is non-empty and both sides are positive; bpp is not checked
		 * here.
		 */
		public boolean isValid() {
			if (pixels == null || pixels.capacity() == 0
					|| pixels.limit() == 0 || width <= 0 || height <= 0) {
				return false;
			}
			return true;
		}
	};

	/**
	 * Uses the same lock and wait handshake as isNativeRunning. The thread sends "SCREEN", reads
	 * an ASCII header up to a 0 byte or end of stream, splits it on spaces into width, height and
	 * bpp, then reads the pixel bytes. A header with fewer than three fields leaves shotRet null
	 * without throwing.
	 */
	private Screenshot retreiveRawScreenshot() throws Exception {
		synchronized (mShotLock) {
			shotRet = null;
			new Thread() {
				public void run() {
					synchronized (mShotLock) {
						try {
							Socket s = new Socket();
							s.connect(new InetSocketAddress("localhost", PORT),
									TIMEOUT);
							OutputStream os = s.getOutputStream();
							os.write("SCREEN".getBytes("ASCII"));

							// First, read screen data:
							InputStream is = s.getInputStream();
							StringBuilder sb = new StringBuilder();
							for (;;) {
								int b = is.read();
								if (b == -1 || b == 0)
									break; // Ends with 0
								sb.append((char) b);
							}
							String[] screenData = sb.toString().split(" ");
							if (screenData.length >= 3) {
								int width = Integer.parseInt(screenData[0]);
								int height = Integer.parseInt(screenData[1]);
								int bpp = Integer.parseInt(screenData[2]);
								if (width <= 0 || height <= 0 || bpp <= 0) {
									throw new IOException("Invalid screen data");
								}
								// Computed as long so large frames cannot wrap; e.g. 480x800 at 32
								// bpp gives 480*800*32/8 = 1,536,000 bytes, which must fit in an
								// int and in the heap limit.
								long size = (long) width * height * bpp / 8;
								if (size <= 0 || size > Integer.MAX_VALUE
										|| size > Runtime.getRuntime().maxMemory()) {
									throw new IOException("Invalid screen data");
								}
								shotRet = new Screenshot();
								shotRet.width = width;
								shotRet.height = height;
								shotRet.bpp = bpp;

								// Ok, now read the pixel array:
								ByteBuffer bytes = ByteBuffer
										.allocate((int) size);
								is = new BufferedInputStream(is);
								byte[] buf = new byte[64 * 1024];
								// Reading stops at end of stream or at the first chunk that would
								// run past the buffer's limit, and that chunk is not stored; bytes
								// never received stay zero.
								for (int read = is.read(buf); read > 0
										&& bytes.position() + read <= bytes
												.limit(); read = is.read(buf))
									bytes.put(buf, 0, read);

								// Rewound so copyPixelsFromBuffer reads from the first pixel.
								bytes.position(0);
								shotRet.pixels = bytes;
							}
							os.close();
							is.close();
							s.close();
						} catch (Exception ex) {
							shotRet = null;
						} finally {
							// Notifying in finally wakes the waiting caller on failure too, which
							// then returns null.
							mShotLock.notify();
						}
					}
				}
			}.start();

			try {
				mShotLock.wait();
			} catch (Exception e) {
			}
			return shotRet;
		}
	}

	/**
	 * A bpp of 16 maps to RGB_565; 32 and any other value map to ARGB_8888. The bitmap is turned
	 * back by the display rotation, so at 90 degrees an 800x480 frame comes out 480x800. An
	 * unopenable file becomes InvalidParameterException.
	 */
	private void writeImageFile(Screenshot ss, String fileName) throws IOException {
		if (ss == null || !ss.isValid()) {
			throw new IllegalArgumentException();
		}
		if (fileName == null || fileName.length() == 0) {
			throw new IllegalArgumentException();
		}

		Bitmap.Config pf;
		switch (ss.bpp) {
			case 16:
				pf = Bitmap.Config.RGB_565;
				break;
			case 32:
				pf = Bitmap.Config.ARGB_8888;
				break;
			default:
				pf = Bitmap.Config.ARGB_8888;
		}
	
		Bitmap bmp = Bitmap.createBitmap(ss.width, ss.height, pf);
		bmp.copyPixelsFromBuffer(ss.pixels);

		int rot = getScreenRotation();
		if (rot != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(-rot);
			
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		}
		
		FileOutputStream fos;

		try { 
			fos = new FileOutputStream(fileName);
		} catch (FileNotFoundException e) {
			throw new InvalidParameterException();
		}
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
	}
	
	/**
	 * Always writes the same shot.png in the files directory, replacing the previous capture. A
	 * null capture does not return here; writeImageFile throws IllegalArgumentException, which the
	 * binder wrapper turns into a null result.
	 */
	public String takeScreenshot() throws IOException {
		String tmpFilePath = getFilesDir().getAbsolutePath() + "/" + TMP_FILE_NAME;
		Screenshot sst = null;
		
		try {
			sst = retreiveRawScreenshot();
		} catch (Exception ee) {
			ee.printStackTrace();
			return null;
		}
		
		writeImageFile(sst, tmpFilePath);
		
		return tmpFilePath;
	}
	
	/**
	 * Starts the copied executable with one argument, a path named asl-native.txt on external
	 * storage, through su when rooted and sh otherwise. A new thread is used because
	 * runCommandOnce blocks until the process exits.
	 */
	private void runNativeService() {
		if (CommonUtils.isRootPower()) {
			new Thread() {
				public void run() {
					String cmdToRun = getFilesDir().getAbsolutePath() + "/"
							+ "asl-native" + " "
							+ Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
							+ "asl-native.txt";
					ShellCommand
							.runShellCommandsUnderRoot(cmdToRun);
				}
			}.start();
		} else {
			new Thread() {
				public void run() {
					String cmdToRun = getFilesDir().getAbsolutePath() + "/"
							+ "asl-native" + " "
							+ Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
							+ "asl-native.txt";
					ShellCommand
							.runShellCommandsUnderNonRoot(cmdToRun);
				}
			}.start();
		}
	}

	/**
	 * Feeds each command plus "exit" into a su shell and blocks until that shell ends.
	 */
	public static void doCmds(List<String> cmds) throws Exception {
		Process process = Runtime.getRuntime().exec("su");
		DataOutputStream os = new DataOutputStream(process.getOutputStream());
		for (String tmpCmd : cmds) {
			os.writeBytes(tmpCmd + "\n");
		}
		os.writeBytes("exit\n");
		os.flush();
		os.close();
		process.waitFor();
	}

	/**
	 * Deletes any old copy, streams the asset out in 1 KB chunks, then runs chmod 755 so the file
	 * can be executed. IOExceptions are swallowed, so a failed copy is silent.
	 */
	private static void copyFile2Dest(Context context, String fileName) {
		try {
			String outFileName = context.getFilesDir().getAbsolutePath() + "/" + fileName;
			File file = new File(outFileName);
			if (file.exists()) {
				file.delete();
			}
			InputStream myInput = context.getAssets().open(fileName);
			OutputStream myOutput = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
			myOutput.close();
			myInput.close();

			String cmdToRun = "chmod 755 " + outFileName;
			if (CommonUtils.isRootPower()) {
				ShellCommand
						.runShellCommandsUnderRoot(cmdToRun);
			} else {
				ShellCommand
						.runShellCommandsUnderNonRoot(cmdToRun);
			}
		} catch (IOException e) {
		}
	}

    /**
     * Binder interface for clients: takeScreenshot returns null on any exception, and isAvailable
     * runs a fresh port probe on each call.
     */
    private final IScreenshotProvider.Stub mBinder =
            new IScreenshotProvider.Stub() {
				@Override
				public String takeScreenshot() throws RemoteException {
					String ret = null;
					try {
						ret = ScreenshotService.this.takeScreenshot();
					} catch (Exception e) {
					}
					return ret;
				}

				@Override
				public boolean isAvailable() throws RemoteException {
					return isNativeRunning();
				}
			};

    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // Sticky restarts may deliver a null intent, which handleCommand ignores.
        return START_STICKY;
    }
    
    private static final String COMMAND_NAME = "command_name";
    private static final int COMMAND_NONE = 0;
    private static final int COMMAND_SHOW_ICON = 1;
    private static final int COMMAND_HIDE_ICON = 2;
    private static final int COMMAND_UPDATE_NOTIFICATION = 3;
    
    /**
     * An intent without the extra reads as COMMAND_NONE and does nothing. The icon exists only on
     * the root path, so show and hide do nothing otherwise; show also requires the screenshotOn
     * setting.
     */
    void handleCommand(Intent intent) {
    	if (intent != null) {
            int cn = intent.getIntExtra(COMMAND_NAME, COMMAND_NONE);
            switch (cn) {
            	case COMMAND_SHOW_ICON: {
            		if (ScreenshotSettings.screenshotOn(this) && mDeskIcon != null) {
            			mDeskIcon.show();
            		}
            		
            		break;
            	}
            	case COMMAND_HIDE_ICON: {
            		if (mDeskIcon != null) {
            			mDeskIcon.close();
            		}
            	
            		break;
            	}
            	case COMMAND_UPDATE_NOTIFICATION: {
            		if (ScreenshotSettings.showNotification(this)) {
            			showNote();
            		} else {
            			hideNote();
            		}
            		
            		break;
            	}
            }
        }
    }
    
    /**
     * Each helper starts the service with one command; if the service is not running, onCreate
     * runs before the command is handled.
     */
    public static void showIcon(Context context) {
        Intent intent = new Intent(context, ScreenshotService.class);
        intent.putExtra(COMMAND_NAME, COMMAND_SHOW_ICON);
        context.startService(intent);
    }
    
    public static void hideIcon(Context context) {
        Intent intent = new Intent(context, ScreenshotService.class);
        intent.putExtra(COMMAND_NAME, COMMAND_HIDE_ICON);
        context.startService(intent);
    }
    
    public static void updateNotificationIcon(Context context) {
        Intent intent = new Intent(context, ScreenshotService.class);
        intent.putExtra(COMMAND_NAME, COMMAND_UPDATE_NOTIFICATION);
        context.startService(intent);
    }
    
    private static final String TMP_FILE_NAME = "shot.png";
	/**
	 * FileObserver delivers events on its own thread, so work that starts an activity is posted
	 * through mHandler.
	 */
	class MyFileObserver extends FileObserver {
		
		public MyFileObserver(String root) {
			super(root);
		}

		@Override
		public void onEvent(int event, String path) {
			// Events for names not starting with Screenshot are ignored; path is relative to the
			// watched folder.
			if (path != null && path.startsWith("Screenshot")) {
				_MyLog.d(path + ":" + event);
				String fullPath = mShotsPath + path;
				
				if (event == FileObserver.CLOSE_WRITE) {
					// A CLOSE_WRITE for a new path schedules the confirm screen 500 ms later; a
					// repeated close on the same path schedules nothing.
					if (mShotFile == null || !mShotFile.equals(fullPath)) {
						mShotFile = mShotsPath + path;
						mHandler.postDelayed(mStartConfirmRunnable, 500);
					}
				} else if (event == FileObserver.MODIFY) {
					mHandler.removeCallbacks(mStartConfirmRunnable);
					mShotFile = null;
				}
			}
		}

		/**
		 * NEW_TASK is required to start an activity from a service context; the file path goes in
		 * the "file_path" extra.
		 */
		Runnable mStartConfirmRunnable = new Runnable() {
			public void run() {
				if (mShotFile != null) {
					Intent intent = new Intent(ScreenshotService.this, ScreenshotConfirm.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					intent.putExtra("file_path", mShotFile);
					startActivity(intent);
				}
			}
		};

	}
}
