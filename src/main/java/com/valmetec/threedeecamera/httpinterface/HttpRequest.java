package com.valmetec.threedeecamera.httpinterface;

import java.util.Hashtable;

// SKELETON: to be written (issue 6)
public class HttpRequest {
	public static String get(String url) { return null; }
	public static String post(String url, Hashtable<String, String> fields) { return null; }
}
