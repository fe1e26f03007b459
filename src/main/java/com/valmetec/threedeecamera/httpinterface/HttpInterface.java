package com.valmetec.threedeecamera.httpinterface;

import com.valmetec.genericcode.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

// Client of the depth servers: upload of the pictures, download of the results, server load
public class HttpInterface {

	// the alive servers that RetrieveServer found; null when none was found (offline)
	public static String[] server_urls = null;

	// a server already running this many jobs is too busy for one more
	static int maxLoad = 3;

	// Multipart upload of the pictures to process with the given algorithm.
	// Returns the address prefix of the results, or "" on any failure.
	public String process(String algorithm, String[] filenames, int chosenServer) {
		// The algorithm goes as a text field and each picture as a part named file0, file1, and so
		// on, in the order of filenames.
		try {
			MultipartEntityBuilder entity = MultipartEntityBuilder.create();
			entity.addTextBody("algorithm", algorithm);
			for (int i = 0; i < filenames.length; i++) {
				entity.addPart("file" + i, new FileBody(new File(filenames[i])));
			}
			HttpEntity body = entity.build();
			// server_urls must be set and chosenServer in range; otherwise the exception is caught
			// below and "" is returned.
			HttpURLConnection conn = (HttpURLConnection) new URL(server_urls[chosenServer] + "process/").openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", body.getContentType().getValue());
			OutputStream os = conn.getOutputStream();
			body.writeTo(os);
			os.close();
			// A status other than 200 throws in HttpRequest.read and also ends as "".
			return new String(HttpRequest.read(conn), "UTF-8");
		} catch (Exception e) {
			Log.e("HTTPINTERFACE", "process failed: " + e.getMessage());
			return "";
		}
	}

	// Downloads url into the file path; 0 when written, -1 when it could not be
	public int retrieve_result(String url, String path) {
		try {
			// The whole answer is read before the file is opened, so a failed download creates no
			// file at path.
			byte[] data = HttpRequest.read((HttpURLConnection) new URL(url).openConnection());
			FileOutputStream out = new FileOutputStream(path);
			out.write(data);
			out.close();
			Log.v("HTTPINTERFACE", "retrieved " + url + " to " + path);
			return 0;
		} catch (Exception e) {
			Log.e("HTTPINTERFACE", "could not retrieve " + url + ": " + e.getMessage());
			return -1;
		}
	}

	// 0 when the server can take a job, -5 when it is too busy, -1 when no server answers
	public int checkLoad(int chosenServer) {
		String load = HttpRequest.get(server_urls[chosenServer] + "load/");
		if (load == null)
			return -1;
		try {
			// The answer is a count of running jobs: with maxLoad 3, answers 0 to 2 pass and 3 or
			// more give -5.
			if (Integer.parseInt(load.trim()) >= maxLoad) {
				Log.i("HTTPINTERFACE", "server is too busy: " + load);
				return -5;
			}
		} catch (NumberFormatException e) {
			Log.e("HTTPINTERFACE", "bad load answer: " + load);
			return -1;
		}
		return 0;
	}
}
