/*
 * Root object that Jackson builds from the schedule response: a timezone name, the stop list and
 * the routes, each route holding its own trips and paths. Absent lists stay null rather than
 * empty, and unknown fields are ignored.
 */
package dorlaren.android.publicschedule.domain.gtfs;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A company location's public schedule as the server sends it (GTFS-like).
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PublicSchedule {
	private String timezone;
	private List<Stop> stops;
	private List<Route> routes;

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public List<Stop> getStops() {
		return stops;
	}

	public void setStops(List<Stop> stops) {
		this.stops = stops;
	}

	public List<Route> getRoutes() {
		return routes;
	}

	public void setRoutes(List<Route> routes) {
		this.routes = routes;
	}
}
