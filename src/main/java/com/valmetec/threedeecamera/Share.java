package com.valmetec.threedeecamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmetec.genericcode.Log;
import com.valmetec.genericcode.Preferences;
import com.valmetec.threedeecamera.tools.Constants;
import com.valmetec.threedeecamera.tools.Date;
import com.valmetec.threedeecamera.tools.GoogleAnalytics;
import com.valmetec.threedeecamera.tools.Picasa;
import com.valmetec.threedeecamera.tools.Project;
import com.valmetec.threedeecamera.tools.ReadWrite;

/**
 * Shares the selected scene: its LDI pictures are uploaded to a Picasa web album and the link to
 * the background picture is sent to other apps; unsharing removes the pictures from the album.
 */
public class Share extends Activity {

	/**
	 * The login name kept when the user ticks "remember"; empty when none is kept.
	 */
	private static final String PREFERENCE_LOGIN = "shareLogin";

	/**
	 * The selected project's prefix, read once in onCreate; every picture, status and shared
	 * record here is looked up by it.
	 */
	String prefix;
	Preferences prefs;
	TextView sceneStatus;
	TextView picasaStatus;
	TextView hostStatus;
	TextView urlText;
	Button uploadButton;
	Button shareButton;
	View networks;
	// read from the scene's .shared file when it is shared
	String sharedUrl;
	String sharedUser;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoogleAnalytics.entering("/share");
		setContentView(R.layout.share);

		prefs = new Preferences(this);
		prefix = prefs.getGlobal("selectedProject");

		sceneStatus = (TextView) findViewById(R.id.shareSceneStatus);
		picasaStatus = (TextView) findViewById(R.id.sharePicasaStatus);
		hostStatus = (TextView) findViewById(R.id.shareHostStatus);
		urlText = (TextView) findViewById(R.id.shareURL);
		uploadButton = (Button) findViewById(R.id.uploadButton);
		shareButton = (Button) findViewById(R.id.shareButton);
		networks = findViewById(R.id.shareNetworks);

		Bitmap thumbnail = ReadWrite.getThumbnail(prefix);
		if (thumbnail != null) {
			((ImageView) findViewById(R.id.shareThumbnail)).setImageBitmap(thumbnail);
		}

		// The same button uploads a scene that is not shared and unshares one that is.
		uploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				askAccount();
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareLink();
			}
		});
		refresh();
	}

	/**
	 * Shows whether the scene is shared and, when it is, its link and the way to unshare it.
	 */
	void refresh() {
		if (Project.isShared(prefix)) {
			// 4 urls, 4 picasa urls, the shared url, then the user (Project.setSharedDetails)
			String[] details = Project.getSharedDetails(prefix);
			sharedUrl = details[8];
			sharedUser = details[9];
			sceneStatus.setText("Scene " + prefix + " is shared.");
			hostStatus.setText("Hosted on Picasa Web Albums by " + sharedUser + ":");
			urlText.setText(sharedUrl);
			uploadButton.setText("Unshare");
			networks.setVisibility(View.VISIBLE);
		} else {
			sharedUrl = null;
			sharedUser = null;
			sceneStatus.setText("Scene " + prefix + " is not shared.");
			hostStatus.setText("Upload it to your Picasa Web Albums to get a link to it.");
			urlText.setText("");
			uploadButton.setText("Upload");
			networks.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks for the Picasa account, then uploads the scene, or unshares it when it is shared.
	 */
	void askAccount() {
		// Decided when the dialog opens, so the task run on Ok matches the message shown even if
		// the shared state changes meanwhile.
		final boolean unshare = Project.isShared(prefix);
		View dialogView = getLayoutInflater().inflate(R.layout.sharelogindialog, null);
		final EditText login = (EditText) dialogView.findViewById(R.id.shareLogin);
		final EditText password = (EditText) dialogView.findViewById(R.id.sharePassword);
		final CheckBox remember = (CheckBox) dialogView.findViewById(R.id.shareRemember);
		String rememberedLogin = prefs.getGlobal(PREFERENCE_LOGIN);
		// The box starts ticked exactly when a login is kept.
		remember.setChecked(rememberedLogin.length() > 0);
		// pictures can only be removed by the account that uploaded them
		if (unshare && sharedUser != null) {
			login.setText(sharedUser);
		} else {
			login.setText(rememberedLogin);
		}

		new AlertDialog.Builder(this)
		.setTitle("Picasa account")
		.setMessage(unshare ? "Sign in to remove this scene from your album" : "Sign in to upload this scene to your album")
		.setView(dialogView)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The login is trimmed but the password is passed exactly as typed.
				String user = login.getText().toString().trim();
				// Saved for both upload and unshare; unticking clears the kept login, so the next
				// dialog starts empty and unticked.
				prefs.setGlobal(PREFERENCE_LOGIN, remember.isChecked() ? user : "");
				if (unshare) {
					new AsyncUnshare().execute(user, password.getText().toString());
				} else {
					new AsyncUpload().execute(user, password.getText().toString());
				}
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancelled.
			}
		}).show();
	}

	/**
	 * Sends sharedUrl as plain text to any app that takes it; refresh sets sharedUrl only while
	 * the scene is shared, otherwise the text extra is null.
	 */
	void shareLink() {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, "3D scene " + prefix);
		send.putExtra(Intent.EXTRA_TEXT, sharedUrl);
		startActivity(Intent.createChooser(send, "Share the link to this 3D scene"));
	}

	/**
	 * An album task run with the login and the password: its steps show in the status, then
	 * its outcome, and the screen is refreshed. doInBackground returns null, or the error to show.
	 */
	private abstract class AccountTask extends AsyncTask<String, String, String> {
		private final String done;
		private final String failed;

		AccountTask(String done, String failed) {
			this.done = done;
			this.failed = failed;
		}

		protected void onPreExecute() {
			// Disabled until onPostExecute, so a second upload or unshare cannot start while one
			// is running.
			uploadButton.setEnabled(false);
			picasaStatus.setText("Connecting to Picasa...");
		}

		protected void onProgressUpdate(String... status) {
			// Only the first string of each publishProgress call is shown.
			picasaStatus.setText(status[0]);
		}

		protected void onPostExecute(String error) {
			if (error == null) {
				picasaStatus.setText(done);
			} else {
				Log.e("SHARE", failed + error);
				picasaStatus.setText(failed + error);
			}
			uploadButton.setEnabled(true);
			// Re-reads the shared state, so the button label and link follow the outcome, failed
			// or not.
			refresh();
		}
	}

	/**
	 * Signs in, finds or makes the album, uploads the LDI pictures and records them as shared.
	 * Takes the login and the password; returns null, or the error to show.
	 */
	private class AsyncUpload extends AccountTask {
		AsyncUpload() {
			super("Scene uploaded to Picasa.", "Upload failed: ");
		}

		protected String doInBackground(String... account) {
			String user = account[0];
			publishProgress("Signing in as " + user + "...");
			String error = Picasa.processLogin(user, account[1]);
			if (error != null) {
				return error;
			}
			publishProgress("Looking for the album...");
			// Null when the album is found, "no" when it is missing, any other text is an error.
			error = Picasa.has3DPicturesAlbum(user);
			// "no" means the account has no album for 3D pictures yet
			if (error != null && error.contentEquals("no")) {
				publishProgress("Creating the album...");
				error = Picasa.add3DPicturesAlbum(user);
				if (error != null) {
					return error;
				}
				// the new album's id is read from the album list
				error = Picasa.has3DPicturesAlbum(user);
				if (error != null && error.contentEquals("no")) {
					error = "Picasa album was created but can't be found";
				}
			}
			if (error != null) {
				return error;
			}

			// One slot per LDI_ suffix, in the order of Constants.allSuffixes; there must be at
			// most four of them.
			String[] urls = new String[4];
			String[] picasaUrls = new String[4];
			String sharedUrl = null;
			// One timestamp for all four uploads of this scene.
			String timestamp = Date.newDate();
			int i = 0;
			for (String suffix : Constants.allSuffixes) {
				if (!suffix.startsWith("LDI_")) {
					continue;
				}
				publishProgress("Uploading picture " + (i + 1) + " of " + urls.length + "...");
				error = Picasa.uploadImage(user, timestamp, ReadWrite.getImageFilePath(prefix, suffix, false));
				// Returning here records nothing as shared; pictures uploaded before the failure
				// stay in the album.
				if (error != null) {
					return error;
				}
				urls[i] = Picasa.lastUploadedImageUrl;
				picasaUrls[i] = Picasa.lastUploadedImagePicasaUrl;
				// the link that is shared shows the background picture
				if (suffix.contentEquals(Constants.LDI_BG_Image)) {
					sharedUrl = urls[i];
				}
				i++;
			}
			// Null or the error from recording becomes the task's outcome; sharedUrl stays null if
			// no suffix equals Constants.LDI_BG_Image.
			return Project.setSharedDetails(prefix, urls, picasaUrls, sharedUrl, user);
		}
	}

	/**
	 * Signs in, removes the scene's pictures from the album and records it as not shared.
	 * Takes the login and the password; returns null, or the error to show.
	 */
	private class AsyncUnshare extends AccountTask {
		AsyncUnshare() {
			super("Scene removed from Picasa.", "Unshare failed: ");
		}

		protected String doInBackground(String... account) {
			String user = account[0];
			publishProgress("Signing in as " + user + "...");
			String error = Picasa.processLogin(user, account[1]);
			if (error != null) {
				return error;
			}
			String[] details = Project.getSharedDetails(prefix);
			// lines 4 to 7 are the pictures' picasa urls
			for (int i = 4; i < 8; i++) {
				if (details[i] != null) {
					publishProgress("Removing picture " + (i - 3) + " of 4...");
					error = Picasa.removeImage(user, details[i]);
					if (error != null) {
						return error;
					}
				}
			}
			// Reached only when every removal succeeded; any failure keeps the scene recorded as
			// shared, so unsharing can be tried again.
			Project.removeSharedUrls(prefix);
			return null;
		}
	}
}
