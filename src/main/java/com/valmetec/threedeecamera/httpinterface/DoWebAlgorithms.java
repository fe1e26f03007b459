package com.valmetec.threedeecamera.httpinterface;

import android.graphics.Bitmap;

import com.valmetec.genericcode.BitmapResize;
import com.valmetec.genericcode.Log;
import com.valmetec.threedeecamera.tools.Constants;
import com.valmetec.threedeecamera.tools.ReadWrite;

public class DoWebAlgorithms {
	
	// variable where we store the server url where we upload the images, for later use with doCheckProgress and doDownload
	static String result_url;
	
	public static int doUpload(Bitmap imgA, Bitmap imgB, String prefix, int chosenServer) {

		// resize pictures 
		Bitmap resized_imgA = BitmapResize.normalizeBitmapSize(imgA, Constants.uploadedSize, Constants.uploadedSize, true);
		Bitmap resized_imgB = BitmapResize.normalizeBitmapSize(imgB, Constants.uploadedSize, Constants.uploadedSize, true);

		// We have two input files
		String tmp_in_fileA = ReadWrite.writeImageFile("uploadA.jpg", resized_imgA);
		String tmp_in_fileB = ReadWrite.writeImageFile("uploadB.jpg", resized_imgB);

		// client
		HttpInterface httpInterface = new HttpInterface();

		String[] filenames = {tmp_in_fileA, tmp_in_fileB};

		// request computations on server		
		result_url = httpInterface.process("tvl1", filenames, chosenServer);

		// An empty URL means the server gave nothing to poll or download from, and the caller gets
		// -1.
		if (result_url.length() == 0) {
			Log.e("WEBALGORITHMS", "Bad response from depth server: " + result_url);
			return -1;
		}
		
		return 0;
	}
	
	public static int doDownload(String prefix) {
		
		// The error codes of the five downloads are added together. The total is 0 when every
		// download returns 0.
		int total_error = 0;

		// client
		HttpInterface httpInterface = new HttpInterface();
		
		// get file paths
		String depthMap_file = ReadWrite.getImageFilePath(prefix, "depth.png", true);
		String LDI_BG_L_file = ReadWrite.getImageFilePath(prefix, "LDI_BG_left.jpg", true);
		String LDI_FG_L_file = ReadWrite.getImageFilePath(prefix, "LDI_FG_left.png", true);
		String LDI_BG_D_file = ReadWrite.getImageFilePath(prefix, "LDI_BG_depth.png", true);
		String LDI_FG_D_file = ReadWrite.getImageFilePath(prefix, "LDI_FG_depth.png", true);

		
		// download result files
		total_error += httpInterface.retrieve_result(result_url+"depth.png", depthMap_file);
		total_error += httpInterface.retrieve_result(result_url+"LDI_BG_left.jpg", LDI_BG_L_file);
		total_error += httpInterface.retrieve_result(result_url+"LDI_FG_left.png", LDI_FG_L_file);
		total_error += httpInterface.retrieve_result(result_url+"LDI_BG_depth.png", LDI_BG_D_file);
		total_error += httpInterface.retrieve_result(result_url+"LDI_FG_depth.png", LDI_FG_D_file);
		
		
		return total_error;
	}
	
	// returns a non-zero level if it's not ready (not ready = computing on server)
	// returns -1 if there is no url to check
	// returns 0 if it's ready
	// if it's ready, then result files can be saved
	public static int doCheckProgress(String prefix) {
		
		if(result_url == null || result_url.isEmpty()) {
			Log.v("WEBALGORITHMS", "doCheckProgress: nothing to check, because no url, why are we even checking?");
			return -1;
		}
		
		// The status is read from result_url + ".status". Only a reply containing "done" counts as
		// ready.
		String status_req_result = HttpRequest.get(result_url+".status");
		if(status_req_result != null && status_req_result.contains("done")) { // checks for status file + done
			Log.v("WEBALGORITHMS", "doCheckProgress: received "+status_req_result+"!");
			return 0;
		}
		else {
			// A missing or unrecognized status reports 100, and "computing" reports 30. Neither is
			// 0, so callers waiting for 0 keep polling.
			int percentage = 100;
			// if computing, then % means nothing anyway so we hardcode it to a value that is not 0 nor 100 to be sure
			if(status_req_result != null && status_req_result.contains("computing")) { 
				percentage = 30; 
			}
			Log.v("WEBALGORITHMS", "doCheckProgress: still not done, level:"+Integer.toString(percentage));
			return percentage;
		}
	}
}
