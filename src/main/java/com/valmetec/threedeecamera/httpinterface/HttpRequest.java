/*
 * Sends GET and form-encoded POST requests and turns every failure into a logged null, so callers
 * only have to test for null. Both public methods hand their connection to read. read treats any
 * status but 200 as an IOException, so an error page never reaches a caller. It also collects the
 * whole answer in memory before returning it.
 */
package com.valmetec.threedeecamera.httpinterface;

import com.valmetec.genericcode.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

// Plain HTTP requests to the relay and the depth servers.
// Each returns the body of the answer, or null when the request fails.
public class HttpRequest {

	public static String get(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			return new String(read(conn), "UTF-8");
		} catch (Exception e) {
			Log.e("HTTPREQUEST", "GET " + url + " failed: " + e.getMessage());
			return null;
		}
	}

	// POST of url-encoded fields
	public static String post(String url, Hashtable<String, String> fields) {
		try {
			StringBuilder body = new StringBuilder();
			Enumeration<String> keys = fields.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				if (body.length() > 0)
					body.append('&');
				// Keys and values are URL-encoded as UTF-8, and '&' goes before every pair but the
				// first: {a=1, b=x y} gives "a=1&b=x+y". Hashtable enumeration order is not fixed,
				// so the field order on the wire can vary.
				body.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(fields.get(key), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(body.toString().getBytes("UTF-8"));
			os.close();
			return new String(read(conn), "UTF-8");
		} catch (Exception e) {
			Log.e("HTTPREQUEST", "POST " + url + " failed: " + e.getMessage());
			return null;
		}
	}

	// The whole answer; any status but 200 is a failure
	static byte[] read(HttpURLConnection conn) throws IOException {
		// getResponseCode sends the request if it has not gone yet, so it works for both GET and
		// the POST whose body was just written.
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			// On a non-200 status the connection is released and the body is never read, so the
			// caller only sees the status in the exception message.
			conn.disconnect();
			throw new IOException("HTTP status " + code);
		}
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buff = new byte[8192];
		int c;
		// Reads in 8 KB chunks until the stream ends (-1). A read can return fewer bytes than the
		// buffer holds, so only c bytes are copied each time.
		while ((c = is.read(buff)) != -1) {
			bytes.write(buff, 0, c);
		}
		is.close();
		return bytes.toByteArray();
	}
}
