/*
 * Plain bean Jackson fills from the server's JSON, skipping unknown keys; it is not Parcelable, so
 * ConfiguredTripStatus writes its fields into a Parcel by hand.
 */
package dorlaren.android.publicschedule.domain;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Where the server last saw the bus: its name, position, course (degrees from north) and the
 * path it drove lately.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class CoachPosition {

	private String name;
	/**
	 * Boxed so a position the server leaves out stays null; course, a primitive, defaults to 0
	 * instead.
	 */
	private Double latitude;
	private Double longitude;
	private float course;
	/**
	 * Null when the server sends no path; ConfiguredTripStatus keeps null apart from an empty
	 * list.
	 */
	private List<LatLng2> vehiclePath;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public float getCourse() {
		return course;
	}

	public void setCourse(float course) {
		this.course = course;
	}

	public List<LatLng2> getVehiclePath() {
		return vehiclePath;
	}

	public void setVehiclePath(List<LatLng2> vehiclePath) {
		this.vehiclePath = vehiclePath;
	}
}
