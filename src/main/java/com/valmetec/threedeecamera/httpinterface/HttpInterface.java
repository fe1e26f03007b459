package com.valmetec.threedeecamera.httpinterface;

// SKELETON: to be written (issue 6)
public class HttpInterface {
	public static String[] server_urls = null;
	public String process(String algorithm, String[] filenames, int chosenServer) { return ""; }
	public int retrieve_result(String url, String path) { return -1; }
	public int checkLoad(int chosenServer) { return -1; }
}
