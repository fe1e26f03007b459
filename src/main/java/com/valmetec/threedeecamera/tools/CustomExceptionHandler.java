package com.valmetec.threedeecamera.tools;

import android.app.Activity;

// SKELETON: to be written (issue 3/6)
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	public CustomExceptionHandler(String localPath, String url) {}
	public static void gatherBasicInfos(Activity activity) {}
	public void uncaughtException(Thread t, Throwable e) {}
}
