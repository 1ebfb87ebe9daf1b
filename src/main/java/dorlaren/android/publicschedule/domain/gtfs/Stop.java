/*
 * Jackson-bound stop with its object id, names, timezone, coordinates and address fields. Unknown
 * properties are ignored and absent strings stay null.
 */
package dorlaren.android.publicschedule.domain.gtfs;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A stop of the public schedule.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Stop {
	private String objectid;
	private String name;
	/**
	 * Stop-level timezone name, kept separately from the schedule-wide one in PublicSchedule.
	 */
	private String timezone;
	/**
	 * The coordinates are primitives, so a stop sent without lat or lon reads as 0.0 rather than
	 * null, and there is no way to tell the value was missing.
	 */
	private double lat;
	private double lon;
	private String address;
	private String city;
	private String directions;
	private String shortName;
	private String zipcode;

	public String getObjectid() {
		return objectid;
	}

	public void setObjectid(String objectid) {
		this.objectid = objectid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDirections() {
		return directions;
	}

	public void setDirections(String directions) {
		this.directions = directions;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}
}
