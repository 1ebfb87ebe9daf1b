// Stand-in for Google Play services' analytics tracker: it keeps the screens sent, so a run can read them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final List<String> screensSent = Collections.synchronizedList(new ArrayList<String>());
	private String screenName;

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		if (HitBuilders.SCREEN_VIEW.equals(hit.get(HitBuilders.HIT_TYPE))) {
			screensSent.add(screenName);
		}
	}

	public List<String> getScreensSent() {
		return screensSent;
	}
}
