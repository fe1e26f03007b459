/*
 * Offers a cancelable dialog after a native-code failure. Choosing to report opens a mail composer
 * with the app name in the subject and the exception text in the body. Cancel does nothing.
 */
package com.valmetec.threedeecamera.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.valmetec.threedeecamera.R;

public class BugReport
{
	public static void bugReportJNI(final Activity called_activity, final String exceptionString)
	{
		AlertDialog.Builder askForBugReport = new AlertDialog.Builder(called_activity);
    askForBugReport.setTitle("Problem loading native code.");
    askForBugReport.setCancelable(true);
    askForBugReport.setPositiveButton("File a bug report", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // A mailto URI with ACTION_SENDTO reaches only mail apps; the subject and body go in as
        // intent extras.
        Uri uri = Uri.parse("mailto:bugreports@mail.example");
        Intent email = new Intent(Intent.ACTION_SENDTO, uri);
        email.putExtra(Intent.EXTRA_SUBJECT, called_activity.getString(R.string.appName) + " Bug Report");
        email.putExtra(Intent.EXTRA_TEXT, "(Just press the \"Send\" button)\nBug report: exception with JNI: \""+exceptionString+"\".");
        // This runs later, from the button click on the UI thread, which is why called_activity
        // and exceptionString are final and captured.
        called_activity.startActivity(email);
      }
    });
    askForBugReport.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {}
    });
    askForBugReport.setMessage("It appears that your phone/tablet doesn't support native Android code. " +
      "This is rare, but it may happen. Let us know by sending a bug report!");
    askForBugReport.create().show();
  }

}
