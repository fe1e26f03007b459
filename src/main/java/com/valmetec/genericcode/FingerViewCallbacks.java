package com.valmetec.genericcode;

/**
 * What FingerView asks of the activity that holds it.
 */
public interface FingerViewCallbacks {
	/** level "v" for verbose, anything else for errors */
	public void log(String level, String msg);
	/** the finger left the screen after drawing */
	public void actionUp();
}
