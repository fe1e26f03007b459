package com.valmetec.threedeecamera.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.valmetec.cvalgorithms.CvLDI;
import com.valmetec.genericcode.Log;
import com.valmetec.genericcode.Preferences;
import com.valmetec.threedeecamera.ComputeProject;
import com.valmetec.threedeecamera.SelectProject;
import com.valmetec.threedeecamera.httpinterface.DoWebAlgorithms;
import com.valmetec.threedeecamera.httpinterface.HttpInterface;
import com.valmetec.threedeecamera.httpinterface.RetrieveServer;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

// Handles all asynchronous compute algorithms:
// upload to the server, periodic progress check, download of the results and LDI computation,
// or only the LDI computation for an existing project.
//
// It also reports progress to the UI.
//

public class AsyncDepthMap {

  /**
   * Milliseconds.
   */
  private int firstCheckTime = 15000; // delay before the first progress check
  private int periodicCheckTime = 5000; // time interval between each check computation finished
  int chosenServer = 0;
  int nbChecks =0;
  Timer timer; // runs the progress checks

  String prefix;
  Activity called_activity;
  Preferences prefs;

	public AsyncDepthMap(Activity _called_activity, String _prefix) {
    called_activity = _called_activity;
    prefix = _prefix;
	}

  public void run() {
    if (canExecute())
      new RenderStage1().execute();
  }
  // Same, but run only LDI computation (to be run from a previous project)
  public void runLDIonly() {
    new computeLDI().execute();
  }


  // Reset stage, and send a message to the user to update his interface
  void stopAndRefreshProjects()
  {
    Log.v("ASYNCDEPTHMAP", "stopAndRefreshProjects called, called_activity="+called_activity.getClass().getCanonicalName());

    SelectProject.currentlyConstructing = 0;
    // Matches by class name so that other callers are never cast to SelectProject.
    if (!called_activity.isFinishing() && called_activity.getClass().getCanonicalName().contains("SelectProject")) {
      try {
        ((SelectProject) called_activity).resetAdapter();
      }
      catch (NullPointerException e) {} // well, too bad
    }
    // Finish the FixDepth activity when it is the caller
    if (called_activity.getClass().getCanonicalName().contains("FixDepth")) {
      Log.v("ASYNCDEPTHMAP", "telling FixDepth activity to terminate");
      called_activity.finish();
    }
  }

  // If no depth algorithm could possibly be run, this closes a few things
  void fallBack()
  {
    stopAndRefreshProjects();
    // Finish ComputeProject as soon as possible
    ComputeProject.postProgress(-1);
  }

  // Just check if no internet/no server, displaying an EXPLICIT ERROR
  public boolean canExecute()
  {
    boolean res = false;

    if (RetrieveServer.offlineMode) {
      new Alert(called_activity, "Server error", "Application is in offline mode. Please reload it or update it in order to use our server.");
      // Progress -1 tells ComputeProject to close.
      fallBack();
    } else if (HttpInterface.server_urls == null) {
      // this means not even one server was found
      new Alert(called_activity, "Server error", "Can't generate scene: either you are not connected to Internet, or our servers are offline for maintenance. Try again later.");
      fallBack();
    } else {
      res = true;
    }

    return res;
  }



  // Upload the pictures to the server (first stage), then start the periodic check for progress
  private class RenderStage1 extends AsyncTask<Void, Integer, Void> {
    /**
     * The result is passed from the background thread to onPostExecute through this field.
     */
    int retCode = RETCODE_NONE;
    static private final int RETCODE_NONE = 0;
    static private final int RETCODE_NO_SERVER = -1;
    static private final int RETCODE_MISSING_IMAGE = -3;
    static private final int RETCODE_DIFFERENT_SIZE = -4;
    static private final int RETCODE_SERVER_TOO_BUSY = -5;

    @Override
    protected void onPreExecute() {
      Log.v("ASYNCDEPTHMAP", "RenderStage1: onPreExecute");

      GoogleAnalytics.entering("/generateDepthMap");

      // Special projects are saved before being processed
      if (Project.isSpecial(prefix)) {
        Project.save(called_activity, prefix, null);
      }
    }
    @Override
    protected void onProgressUpdate(Integer... progress) {
      ComputeProject.postProgress(progress[0]);
    }

    @Override
    protected Void doInBackground(Void... params) {
      // In lite mode, check the server load first
      if (Lite.isLite) {
        publishProgress(0);

        HttpInterface http = new HttpInterface();

        // Any nonzero load result aborts the task and is reported in onPostExecute.
        if ((retCode = http.checkLoad(chosenServer)) != RETCODE_NONE)
          return null;
      }

      publishProgress(10);

      Bitmap bMapLeft = ReadWrite.readImageFile(prefix, Constants.leftImageSuffix);
      if (bMapLeft==null) {
        Log.e("ASYNCDEPTHMAP", "Generate - Missing left image");
        retCode = RETCODE_MISSING_IMAGE;
      }

      Bitmap bMapRight = ReadWrite.readImageFile(prefix, Constants.rightImageSuffix);
      if (bMapRight==null) {
        Log.e("MAINMENU", "Generate - Missing right image");
        retCode = RETCODE_MISSING_IMAGE;
      }

      // No point to continue
      if (retCode == RETCODE_MISSING_IMAGE)
        return null;

      if (bMapLeft.getWidth() != bMapRight.getWidth() || bMapLeft.getHeight() != bMapRight.getHeight()) {
        retCode = RETCODE_DIFFERENT_SIZE;
        return null;
      }

      retCode = DoWebAlgorithms.doUpload(bMapLeft,bMapRight,prefix,chosenServer);
      publishProgress(20);

      return null;
    }

    @Override
    protected void onPostExecute(Void osef) {
      Log.v("ASYNCDEPTHMAP", "RenderStage1: onPostExecute");

      // Does nothing if the app has stopped, so no dialog is shown on a dead activity.
      if (!AppControl.active) {
        Log.e("ASYNCDEPTHMAP", "lost control");
        return;
      }

      if (retCode == RETCODE_MISSING_IMAGE) {
        new Alert(called_activity, "Error", "Problem reading image, retry with another set of pictures.");
        fallBack();
      }
      else if (retCode == RETCODE_NO_SERVER) {
        new Alert(called_activity, "Error", "Problem reading response from the server. Try again later..");
        fallBack();
      }
      else if (retCode == RETCODE_DIFFERENT_SIZE) {
        new Alert(called_activity, "Error", "The 2 pictures should have exactly the same size. Please delete this project.");
        fallBack();
      }
      else if (retCode == RETCODE_SERVER_TOO_BUSY) {
        new Alert(called_activity, "Error", "Server is very busy, please try again in a minute or so.");
        fallBack();
      }
      else if (retCode != RETCODE_NONE) {
        new Alert(called_activity, "Error", "Unknown problem, maybe it's temporary. Make sure you have the latest version of 3D Camera, and try again later.");
        fallBack();
      }
      else {
        // OK
        timer = new Timer();
        nbChecks = 0;
        // First check after 15 s, then every 5 s; with the 40-check limit that is about 3.5
        // minutes.
        timer.schedule(new UpdateTimeTask(), firstCheckTime, periodicCheckTime);
      }
    }

  }

  // Timer - Timer Task - Check for progress
  // When the server is done, download all results, and launch LDI (which will update its own progress on UI)
  //
  class UpdateTimeTask extends TimerTask {
    @Override
    public boolean cancel() {
      timer.cancel(); // ends the timer's thread with its only task
      return super.cancel();
    }

    @Override
    public void run() {
      // cancel() does not leave run(), so execution carries on to doCheckProgress with a null
      // prefix.
      if (prefix==null) {
        Log.e("ASYNCDEPTHMAP", "Timer was set with a null prefix, canceling it");
        cancel();
      }
      int result = DoWebAlgorithms.doCheckProgress(prefix);

      // Server computation finished: download the results
      if (result==0) {
        SelectProject.currentlyConstructing = 0;
        new saveProject().execute();
        cancel();
      }
      if (nbChecks>40) {
        Log.e("ASYNCDEPTHMAP", "Too many doCheckProgress attempts, giving up");
        cancel(); // stop the timer
        SelectProject.currentlyConstructing = 0;
        // refresh through the handler so it runs on the UI thread, when the caller is the list
        if (called_activity instanceof SelectProject)
          ((SelectProject)called_activity).refreshSelectProject.sendMessage(
            ((SelectProject) called_activity).refreshSelectProject.obtainMessage()
          );
      }
      nbChecks++;
    }
  }



  // Finally, launch LDI algorithm
  private class computeLDI extends AsyncTask<Void, Integer, Integer> {
    int retCode = 0;

    @Override
    protected void onProgressUpdate(Integer... progress) {
      ComputeProject.postProgress(progress[0]);
    }

    @Override
    protected Integer doInBackground(Void... params) {
      retCode=0;
      // Posted directly from the background thread rather than through publishProgress.
      ComputeProject.postProgress(86);

      Log.i("ASYNCDEPTHMAP", "Preparing to compute LDIs");
      try {
        retCode = CvLDI.doLDI(ReadWrite.getPrefixDirString(prefix) + File.separator);
      } catch (Exception e) {
        Log.e("ASYNCDEPTHMAP", "Exception during JNI LDI computation:"+e.getMessage());
        retCode = -2;
        BugReport.bugReportJNI(called_activity, e.toString());
      }
      return retCode;
    }

    @Override
    protected void onPostExecute(Integer retCode) {
      // -2 means the native call threw; other nonzero codes come from CvLDI.
      if (retCode != 0) {
        if (!called_activity.isFinishing()) {
          new Alert(called_activity, "Server error", "Couldn't compute high-resolution scene, low resolution is still available (errcode="+retCode+")");

          // Report to GoogleAnalytics according to error type
          if (retCode == -2) // we couldn't call JNI library for some reason...
            GoogleAnalytics.entering("/LDI/exception");
          else
            GoogleAnalytics.entering("/LDI/otherError");
        }
      }
      else
        GoogleAnalytics.entering("/LDI/successfullyComputed");

      // Not really progress, but terminates ComputeProject
      publishProgress(100);
      stopAndRefreshProjects();
    }
  }



    // Download results
    // Switches to LDI! (just before finishing)
  private class saveProject extends AsyncTask<Void, Integer, Integer> {
    int retCode = 0;

    @Override
    protected void onProgressUpdate(Integer... progress) {
      ComputeProject.postProgress(progress[0]);
    }

    @Override
    protected Integer doInBackground(Void... params) {
      retCode = 0;
      ComputeProject.postProgress(75);

      Log.i("ASYNCDEPTHMAP", "Preparing to download results");
      retCode = DoWebAlgorithms.doDownload(prefix);

      return retCode;
    }

    @Override
    protected void onPostExecute(Integer retCode) {
      if (retCode != 0) {
        // Alert only if called_activity has not been destroyed
        if (!called_activity.isFinishing())
          new Alert(called_activity, "Server error", "Couldn't save project.. maybe server went offline (errcode="+retCode+")");
      }

      publishProgress(85);

      // LDI runs even after a failed download, so the project list is still refreshed at the end.
      new computeLDI().execute();
    }
  }

}
