/*
 * Builds an alert dialog for the given activity, sets its title and message, and shows it from the
 * constructor.
 */
package com.valmetec.threedeecamera.tools;

import android.app.Activity;
import android.app.AlertDialog;

public class Alert {
	
	public Alert(Activity called_activity, String title, CharSequence content) {
		AlertDialog alertDialog = new AlertDialog.Builder(called_activity).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(content);
		alertDialog.show();
	}
}
