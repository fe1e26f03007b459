/*
 * Collects the device log and hands it to an email chooser as soon as the screen opens. A
 * background task runs logcat in dump mode and reads its output line by line, while a cancelable
 * spinner is shown. When reading ends, the text is cut to its last 100000 characters and placed in
 * a send intent, and the screen closes. Cancelling the spinner stops the task and closes the
 * screen without sending.
 */
package com.valmetec.threedeecamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valmetec.genericcode.Log;
import com.valmetec.threedeecamera.tools.AppControl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Used to publish debug info.
 */
public class DebugMenu extends Activity {

    private Intent emailIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Send logcat to developper
        collectAndSendLog();
    }

    //-- Code for sending logcat ---------------------------------------------------------------------------------------

    private CollectLogTask mCollectLogTask;
    private ProgressDialog mProgressDialog;
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    void collectAndSendLog() {
        mCollectLogTask = (CollectLogTask) new CollectLogTask().execute();
    }

    void showProgressDialog(String message) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Cancelling here means onPostExecute is not run for this task, so no chooser
                // opens afterwards.
                cancellCollectTask();
                finish();
            }
        });
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    void cancellCollectTask() {
        // Only a running task is cancelled; a finished one is left as is.
        if (mCollectLogTask != null && mCollectLogTask.getStatus() == AsyncTask.Status.RUNNING) {
            mCollectLogTask.cancel(true);
            mCollectLogTask = null;
        }
    }

    private class CollectLogTask extends AsyncTask<Void, Void, StringBuilder> {

        final int MAX_LOG_MESSAGE_LENGTH = 100000;

        @Override
        protected void onPreExecute() {
            showProgressDialog("Acquiring system log..");
        }

        @Override
        protected StringBuilder doInBackground(Void... osef) {
            StringBuilder log = new StringBuilder();
            String line;
            Process process = null;
            BufferedReader in = null;
            try {
                // The -d flag makes logcat print the current log and exit, so the read loop ends
                // at the end of the stream.
                String[] cmd = new String[] { "logcat", "-d" };
                Runtime rt = Runtime.getRuntime();
                process = rt.exec(cmd);
                in = new BufferedReader(new InputStreamReader(
                        process.getInputStream()));
                while((line = in.readLine()) != null) {
                    log.append(line);
                    // readLine strips line endings, so the platform separator is put back after
                    // each line.
                    log.append(LINE_SEPARATOR);
                }
            } catch (IOException e) {
                // On a read error the lines read so far are still returned, so a partial or empty
                // log may be sent.
                Log.e("DEUBGMENU","CollectLogTask.doInBackground failed: " + e);
            } finally {
                // The reader and the process are released, success or error.
                try {
                    if (in != null) in.close();
                } catch (IOException e) {}
                if (process != null) process.destroy();
            }
            return log;
        }

        @Override
        protected void onPostExecute(StringBuilder log) {
            if (log != null) {
                // trim the log to the size of max allowed log length.  The overflow is dropped at the front.
                int offset = Math.max(log.length() - MAX_LOG_MESSAGE_LENGTH, 0);
                if (offset > 0) {
                    log.delete(0, offset);
                }
                emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                final String mailto = "developer@mail.example";
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ mailto, "" });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, AppControl.appName+" crash report - Logcat");
                emailIntent.setType("text/plain");

                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, log.toString());
                // The chooser lets the user pick a mail app; this screen then finishes and the
                // chosen app carries on by itself.
                startActivity(Intent.createChooser(emailIntent, "Send logcat via email..."));
                dismissProgressDialog();
                finish();
            } else {
                dismissProgressDialog();
            }

        }
    }
}
