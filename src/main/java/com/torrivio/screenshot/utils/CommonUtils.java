/*
 * Static environment checks: whether the locale is simplified Chinese, whether a network is
 * active, whether the Play Store is usable, and whether root access works. isMarketAvilible
 * combines a package lookup with a Google account check. isRootPower runs the id command through
 * su via rootCommand.
 */
package com.torrivio.screenshot.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.DataOutputStream;
import java.util.Locale;

/**
 * 一些工具方法
 * 
 */
public class CommonUtils {

	public static final String rootPowerCommand = "id";
	
	/**
	 * 取得是否为简体中文运行环境
	 */
	public static boolean isSimpleChinese() {
		boolean ishans = false;
		Locale locale = Locale.getDefault();
		String cn = locale.getCountry();
		String ln = locale.getLanguage();

		// Country takes precedence over language: zh_TW gives false and en_CN gives true; language
		// "zh" is checked only when the country is empty.
		if (cn != null && cn.length() > 0) {
			ishans = cn.compareToIgnoreCase("CN") == 0;
		} else if (ln != null && ln.length() > 0) {
			ishans = ln.compareToIgnoreCase("zh") == 0;
		}
		return ishans;
	}

	// 判断是否有网络连接
	public static boolean hasActiveNetwork(Context context) {
		ConnectivityManager mConnectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Any active network info counts, whether or not it reports being connected; null means
		// there is no default network.
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();

		if (info == null) {
			return false;
		} else {
			return true;
		}
	}

	// 判断Google Account设置
	private static boolean getAccount(Context context) {
		AccountManager mAcMag = AccountManager.get(context);
		// True only if at least one account of type com.google exists; an empty array gives false.
		Account[] accounts = mAcMag.getAccountsByType("com.google");

		if (accounts.length > 0)
			return true;
		return false;
	}

	// 判断Market是否可用
	public static boolean isMarketAvilible(Context context) {
		// The Play Store package and a Google account must both be present; the account lookup
		// runs only if the package is found.
		return isAppInstalled(context, "com.android.vending")
				&& getAccount(context);
	}

	/**
	 * 判断apk是否安装
	 */
	public static boolean isAppInstalled(Context context, String packName) {
		boolean installed = false;
		try {
			// Flag 0 asks for basic info only; a missing package throws NameNotFoundException, so
			// installed stays false.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return installed;
	}
	
	/**
	 * 判断手机是否拥有root权限<br>
	 */
	public static boolean isRootPower() {
		// id has no side effects, so only whether su succeeds is tested.
		return rootCommand(rootPowerCommand);
	}

	public static boolean rootCommand(String command) {
		Process process = null;
		DataOutputStream os = null;
		try {
			// Commands are fed to su's stdin; the trailing "exit" ends the shell so waitFor
			// returns. The result is true only when su exits with status 0.
			process = Runtime.getRuntime().exec("/system/xbin/su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
			if (process.waitFor() != 0) {
				return false;
			}
		} catch (Exception e) {
			// Any failure, such as exec throwing because su is not at that path, also yields
			// false.
			return false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				process.destroy();
			} catch (Exception e) {
			}
		}
		// Reached only when su exited with status 0.
		return true;
	}
}
