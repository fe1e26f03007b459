package com.valmetec.cvalgorithms;

// SKELETON: to be written (issue 5)
public class CvLDI {
	public static int doLDI(String dir) {
		return -1;
	}
}
