/*
 * Shows a license notice until the user accepts it. show reads an accepted flag from a private
 * preferences file and, while the flag is false, displays a dialog. Agree stores true; Refuse or
 * cancelling finishes the activity. When enableEula is false, show returns before doing any of
 * this.
 */
package com.valmetec.threedeecamera.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.Html;

public class EulaUpload
{
	public static boolean enableEula = true;

	private static final String PREFERENCE_EULA_ACCEPTED ="eula.accepted";
	private static final String PREFERENCES_EULA ="eula";
	static Resources res;

  public static void show(final Activity activity) {
		if (!enableEula)
		  return;

    final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		res = activity.getResources();

	  // Writing false before the read forces the dialog on every call while this flag is set.
	  if (Constants.simulateFirstStart) {
	    SharedPreferences.Editor editor = preferences.edit();
	    editor.putBoolean(EulaUpload.PREFERENCE_EULA_ACCEPTED, false);
      editor.commit();
	  }

      // A fresh install has no stored value, so the default of false makes the dialog appear.
      if (!preferences.getBoolean(EulaUpload.PREFERENCE_EULA_ACCEPTED, false)) {

        AlertDialog.Builder askForEula = new AlertDialog.Builder(activity);
        askForEula.setTitle("EULA");
        askForEula.setCancelable(true);
        askForEula.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                accept(preferences);
            }
        });
        askForEula.setNegativeButton("Refuse", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                refuse(activity);
            }
        });
        // The dialog is cancelable, so back or an outside tap counts as refusing and finishes the
        // activity.
        askForEula.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                refuse(activity);
            }
        });
        askForEula.setMessage(readEula(activity));
        askForEula.create().show();

	    }
    }

    private static void accept(SharedPreferences preferences) {
        // commit() writes synchronously, so the acceptance is stored before the click handler
        // returns.
        preferences.edit().putBoolean(EulaUpload.PREFERENCE_EULA_ACCEPTED, true).commit();
    }

	private static void refuse(Activity activity) {
		// Exit
		activity.finish();
	}

	private static CharSequence readEula(final Activity activity)
	{
		// Html.fromHtml turns the markup into styled text, so the red font and the list show in
		// the dialog message.
		return Html.fromHtml(
			"<p>3D Camera <font color='red'>uploads</font> things!</p>"+
			"<p><ul>"+
			"<li>The server-assisted mode uses a 3D Camera server to compute depth information.</li>"+
			"<li>But the manual depth mode does not upload anything.</li>"+
			"</ul></p>"+
			"<p><i>"+
			"\n3D Camera servers are fully secured and the pictures are NOT made public."+
			"</i></p>"+
			"<p>3D Camera also sends fully anonymized information (usage activity using Google Analytics, and stack-trace on crashes).</p>"+
			"<p>Now you know everything, nothing else is uploaded, feel free to check this.</p>"+
			"<p>\nPress \"Accept\" to proceed, or \"Refuse\" to exit.</p>");
	}

}
