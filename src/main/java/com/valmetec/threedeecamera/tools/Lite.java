/*
 * Enforces the limits of the lite build. checkIfLite sets isLite from the package name.
 * tooManyProjects and tooManySharedProjects compare the counters kept in Project against the caps
 * and show an upgrade dialog once a cap is reached. Both checks store the activity they are given
 * in the static called_activity, which showDialog and its Buy handler read afterwards. So
 * showDialog must only be called after one of the checks has run. The Buy button opens the market
 * listing held in proUrl.
 */
package com.valmetec.threedeecamera.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.valmetec.genericcode.Log;

public class Lite {
	
	public static Activity called_activity;

	public static boolean isLite = true;

	public static int maxProjects = 3;

	public static int maxSharedProjects = 1;
	
	public static String proUrl = "market://details?id=com.valmetec.threedeecamera.pro";
	
	static void checkIfLite(Activity called_activity) {
		// The match ignores case, so a package name such as "...threedeecamera.lite" makes isLite
		// true. Any other name sets it to false, overriding its initial value of true.
		isLite = called_activity.getPackageName().toLowerCase().contains("lite");
		
		if (isLite)
			Log.i("LITE", AppControl.appName + " Lite version");
	}
	
	
	public static boolean tooManyProjects(Activity passed_activity)
	{
		int howMany = Project.howManyCustomProjects;
		called_activity = passed_activity;

		// The test is >=, so with maxProjects at 3 a user who already has 3 scenes is refused a
		// fourth. A true return tells the caller to stop. A non-lite build always returns false
		// here.
		if (isLite && (howMany >= maxProjects))
		{
			showDialog(
					"<p>" + 
					AppControl.appName + " can only store <font color='red'> " + maxProjects + " </font>" +
							"custom scenes. You can either delete scenes (long press in" +
							" the main menu), or get the Pro version." + "</p>");

			return true;
		}
		return false;
	}

	public static boolean tooManySharedProjects(Activity passed_activity)
	{
		int howMany = Project.howManySharedProjects;
		called_activity = passed_activity;

		// The same rule applies with a cap of 1, so a single existing shared scene already blocks
		// another.
		if (isLite && (howMany >= maxSharedProjects))
		{
			showDialog("<p>" +
					AppControl.appName + " is limited to <font color='red'> " + maxSharedProjects + " </font>" + 
					"shared scene.</p>");
			return true;
		}
		return false;
	}
	
	
	public static void showDialog(String limitationReason) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(called_activity);
		builder.setTitle("Go Pro!");
		builder.setCancelable(true);
		builder.setPositiveButton("Buy",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reads the static called_activity at click time, so it uses whichever
						// activity last went through a check.
						goPro(called_activity);
					}
				});
		builder.setNegativeButton("Maybe later..",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

				});

		// The reason text is HTML. fromHtml renders its font colours and appends the purchase
		// paragraph after it.
		builder.setMessage(Html.fromHtml(
				limitationReason + 
						"<p>Please buy <font color='green'>" 	+ AppControl.appName + 
						" PRO</font> from the Market for unlimited scenes & sharing!</p>"
		));


		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	static void goPro(Activity called_activity)
	{
		Intent goProIntent = new Intent(Intent.ACTION_VIEW);
		goProIntent.setData(Uri.parse(proUrl));
		// ACTION_VIEW on a market: URI depends on an installed store app to resolve it.
		called_activity.startActivity(goProIntent);
	}
	
}
