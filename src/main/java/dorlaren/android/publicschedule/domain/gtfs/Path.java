/*
 * Bound by Jackson from the route's JSON through its setters; the annotation skips unknown
 * properties, and any absent property stays null. Its two stop ids are what a StartStop's ids are
 * matched against.
 */
package dorlaren.android.publicschedule.domain.gtfs;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The encoded polyline a route runs along from one stop to the next.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Path {
	private String startStopId;
	private String endStopId;
	private String path;

	public String getStartStopId() {
		return startStopId;
	}

	public void setStartStopId(String startStopId) {
		this.startStopId = startStopId;
	}

	public String getEndStopId() {
		return endStopId;
	}

	public void setEndStopId(String endStopId) {
		this.endStopId = endStopId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
