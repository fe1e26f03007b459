package com.valmetec.cvalgorithms;

// SKELETON: to be written (issue 5)
public class CvSegmentation {
	public static int doSegmentation(String image, String depth, String mask, String result, String zone1Mask, String zone2Mask, String zone1Depth, String zone2Depth, int width, int height) {
		return -1;
	}
	public static void modifyDepthImage(String depth, String zoneMask, int progress) {
	}
}
