package com.valmetec.genericcode;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

/**
 * Logging over android.util.Log: errors are always logged, verbose and info lines only once
 * initLogging found a debuggable build or was forced.
 */
public class Log {
	public static boolean logging = false;

	public static void initLogging(Activity activity, boolean force) {
		logging = force || (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void v(String tag, String msg) {
		if (logging)
			android.util.Log.v(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (logging)
			android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
