package com.valmetec.threedeecamera.tools;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Date {
	/**
	 * The current date and time, usable as a folder name: 2012-03-31_14h05m09s.
	 */
	public static String newDate() {
		// Locale.US keeps ASCII digits whatever the device language; HH is the 24-hour clock and
		// the quoted h, m and s are literal letters.
		return new SimpleDateFormat("yyyy-MM-dd_HH'h'mm'm'ss's'", Locale.US).format(new java.util.Date());
	}
}
