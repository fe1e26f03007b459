package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service's tracker: it sends nothing and keeps what it is told,
 * so that the app's analytics calls run here.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	public String accountId;
	public final List<String> tracked = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public synchronized void startNewSession(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
	}

	public synchronized void trackEvent(String category, String action, String label, int value) {
		tracked.add("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public synchronized void trackPageView(String page) {
		tracked.add("page " + page);
	}
}
