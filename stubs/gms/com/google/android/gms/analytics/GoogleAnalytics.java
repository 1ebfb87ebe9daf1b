// Stand-in for Google Play services' analytics (a host program on the phone; it cannot run here).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/**
	 * The settings file (an xml resource) is not read: this stand-in sends nothing anywhere.
	 */
	public Tracker newTracker(int xmlRes) {
		return new Tracker();
	}
}
