/*
 * Jackson-bound route carrying its display name and colour as strings, the paths between
 * consecutive stops, and its trips. Fields missing from the JSON stay null, so callers must allow
 * for null lists; the annotation drops extra fields.
 */
package dorlaren.android.publicschedule.domain.gtfs;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A route with its trips and the encoded path between each pair of consecutive stops.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Route {
	private String name;
	private String color;
	private List<Path> paths;
	private List<Trip> trips;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public List<Path> getPaths() {
		return paths;
	}

	public void setPaths(List<Path> paths) {
		this.paths = paths;
	}

	public List<Trip> getTrips() {
		return trips;
	}

	public void setTrips(List<Trip> trips) {
		this.trips = trips;
	}
}
