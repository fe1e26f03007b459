package com.valmetec.threedeecamera.tools;

import android.app.Activity;
import android.os.Build;

import com.valmetec.genericcode.Log;
import com.valmetec.threedeecamera.httpinterface.HttpRequest;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

// Crash reporter: the stack trace of an uncaught exception, with the app's version and the device,
// is written to a file under localPath and/or posted to url (null skips either),
// then the exception goes on to the handler that was the default before this one
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultUEH;
	private String localPath;
	private String url;

	// app version and device, recorded at start by gatherBasicInfos
	static String basicInfos = "";

	public CustomExceptionHandler(String localPath, String url) {
		this.localPath = localPath;
		this.url = url;
		// Captures the handler that is default at construction time, so this one must be built
		// before it is installed as default.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	// AppControl.init has looked up the version by then
	public static void gatherBasicInfos(Activity activity) {
		basicInfos = "Package: " + activity.getPackageName() + "\n"
			+ "Version: " + AppControl.versionName + "\n"
			+ "Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")\n"
			+ "Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n";
	}

	public void uncaughtException(Thread t, Throwable e) {
		StringWriter result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		printWriter.close();
		// Layout: the basic infos, the thread name, a blank line, then the stack trace.
		String stacktrace = basicInfos + "Thread: " + t.getName() + "\n\n" + result.toString();
		// Named to the second, e.g. 2012-03-31_14h05m09s.stacktrace; two crashes in the same
		// second write the same file name.
		String filename = Date.newDate() + ".stacktrace";

		// Both steps catch their own failures, so the previous handler below is always reached.
		if (localPath != null)
			writeToFile(stacktrace, filename);
		if (url != null)
			sendToServer(stacktrace, filename);

		defaultUEH.uncaughtException(t, e);
	}

	private void writeToFile(String stacktrace, String filename) {
		try {
			FileWriter writer = new FileWriter(localPath + File.separator + filename);
			writer.write(stacktrace);
			writer.close();
		} catch (Exception e) {
			Log.e("EXCEPTIONHANDLER", "could not write " + filename + ": " + e.getMessage());
		}
	}

	private void sendToServer(String stacktrace, String filename) {
		Hashtable<String, String> fields = new Hashtable<String, String>();
		fields.put("filename", filename);
		fields.put("stacktrace", stacktrace);
		if (HttpRequest.post(url, fields) == null)
			Log.e("EXCEPTIONHANDLER", "could not send " + filename + " to " + url);
	}
}
