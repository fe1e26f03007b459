package com.valmetec.threedeecamera.httpinterface;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.valmetec.genericcode.Log;
import com.valmetec.threedeecamera.tools.Alert;
import com.valmetec.threedeecamera.tools.AppControl;
import com.valmetec.threedeecamera.tools.CustomExceptionHandler;

import java.util.ArrayList;
import java.util.Hashtable;

public class RetrieveServer extends AsyncTask<Void, Void, String> {
	public static String relay_url = "http://relay.example/showurl";
	String ping_url = "testserver/";
	String debug_server = "";
	
	Context context;
	boolean deniedAccessToServer = false; // if the relay returns "denied", which means we have an outdated app version
	public static boolean offlineMode = false; // set when the app version is outdated
	
	public RetrieveServer(Context context_) {
		super();
		
		context = context_;
	}

	protected void onPreExecute() {
		// resets servers (for people who retry)
		HttpInterface.server_urls = null;
	}

	@Override
	protected String doInBackground(Void... params) {

		// get list of servers
		String versionName = AppControl.versionName;

		// http POST with the application's versionName as parameter
		Hashtable<String,String> ht = new Hashtable<String,String>();
		ht.put("version", versionName);
		String data = HttpRequest.post(relay_url, ht);

		if(data != null) {
			// The exact reply "denied" marks this version as outdated, and no servers are pinged.
			if(data.contentEquals("denied")) {
				deniedAccessToServer = true;
				return "";
			}
			// split whatever result we obtained 
			String[] temporary_urls = data.split("[\\r?\\n]+");

			Log.i("RETRIEVESERVER", "Got list of servers: "+data);

			if(debug_server != "") {
				HttpInterface.server_urls = new String[1];
				HttpInterface.server_urls[0] = debug_server;
			}
			else if(temporary_urls != null) {
				ArrayList<String> validServers = new ArrayList<String>();
				// test whether result really is a list of servers or if it is some weird html stuff
				for (String temporary_url : temporary_urls) {
					// ping the server
					data = HttpRequest.get(temporary_url+ping_url);
					if(data != null) {
						if(data.contains("alive!")) {
							Log.i("RETRIEVESERVER", "Server is alive! ("+temporary_url+")");
							validServers.add(temporary_url);
						}
						else
							Log.i("RETRIEVESERVER", "Server "+temporary_url+" returned invalid response, so not alive");
					}
					else
						Log.i("RETRIEVESERVER", "Server "+temporary_url+" could not be contacted");
				}
				// If no server answered, server_urls stays null, which leads to the offline toast.
				if(validServers.size() != 0)
					HttpInterface.server_urls = validServers.toArray(new String[0]);
				return "";
			}
		}

		return "";
	}

	@Override 
	protected void onPostExecute(String result) {
		
		// Checked first so no alert or toast is shown once the app is no longer active.
		if(! AppControl.active) {
			// if app is no longer active in any way, discard and return immediately
			Log.e("RETRIEVEURL", "lost control");
		}
		
		// inform user that application is outdated
		else if(deniedAccessToServer) {
			new Alert((Activity) context, "Outdated!", "Please download the newest version of 3D Camera from the Market. Application is now working offline.");
			RetrieveServer.offlineMode = true;
		}
		
		else if(HttpInterface.server_urls == null) {
			// inform user that application is in offline mode
			Toast.makeText(context, "No server found - Application is in offline mode", Toast.LENGTH_SHORT).show();
		}
		
		else {
			// custom exception handler reports to the first alive server
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(null, HttpInterface.server_urls[0]+"stacktrace/"));
			Log.i("RETRIEVESERVER", "Custom exception handler set");
		}
	}
}
