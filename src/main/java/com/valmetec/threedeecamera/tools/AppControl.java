package com.valmetec.threedeecamera.tools;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valmetec.genericcode.BitmapResize;
import com.valmetec.genericcode.Log;
import com.valmetec.threedeecamera.R;
import com.valmetec.threedeecamera.httpinterface.RetrieveServer;

// Start/stop application, all the variables that need to be known
// Done from each activity
//
public class AppControl
{
  /**
   * Cleared by stop(); async tasks check it before touching the UI.
   */
  public static boolean active = false;
  /**
   * Placeholder kept if the package lookup fails.
   */
  public static String versionName = "9000";
  public static String appName = "Unknown App";


  public static void init(Activity startedActivity) {
    active = true;

    // Initialize log reporting
    Log.initLogging(startedActivity, Constants.forceLogging);

    // Ask package manager for version name
    recordAppVerName(startedActivity);

    BitmapResize.init(startedActivity);
    // ReadWrite is started before the server and analytics steps that follow.
    ReadWrite.startUp(startedActivity);

    // The EULA dialog does not block; the steps below still run while it is showing.
    EulaUpload.show(startedActivity);

    // Try to connect to server at application start
    RetrieveServer connectServer = new RetrieveServer(startedActivity);
    // Runs in the background; HttpInterface.server_urls and RetrieveServer.offlineMode are read
    // later by AsyncDepthMap.canExecute.
    connectServer.execute();

    // Start Google Analytics
    GoogleAnalytics.startAnalytics(startedActivity);

    Lite.checkIfLite(startedActivity);
    // Crash handler
    CustomExceptionHandler.gatherBasicInfos(startedActivity);

    // Recommended size for taking pictures is either the screen resolution
    Constants.storedSize = Math.max(BitmapResize.getOptimalImageSizeForScreen(),Constants.storedSize);
    // or Constants.storedSize, whichever is larger

    Log.v("APPCONTROL", appName + " is initialized");
  }

  public static void stop() {
    active = false;

    Log.v("APPCONTROL", appName + " is stopping");
  }


  // Extract application name and version
  private static void recordAppVerName(Activity startedActivity) {
    try {
      PackageManager pm = startedActivity.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(startedActivity.getPackageName(), 0);
      versionName = pi.versionName;
      // Reached only if the package lookup succeeded; on failure both defaults stay.
      appName = startedActivity.getString(R.string.appName);
    } catch (PackageManager.NameNotFoundException e) {
    }
  }

}
