package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Stand-in for Google Analytics' tracker (v2 SDK): it logs each event.
 */
public class Tracker {

	public void trackEvent(String category, String action, String label, Long value) {
		Log.i("Tracker", category + " | " + action + " | " + label + " | " + value);
	}
}
