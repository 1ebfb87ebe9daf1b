package dorlaren.android.publicschedule.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A stop with every trip stop made there. The weekday masks have bit 2^day set for each Calendar
 * weekday (1 = Sunday .. 7 = Saturday): departureOnWeekDay for days riders can board here,
 * arrivalForDepartureOnWeekDay for days of the trips that let riders off here. Sorted by name.
 * Only the stop's own fields are parceled, not the trip stop graph.
 */
public class ScheduledStop implements Comparable<ScheduledStop>, Parcelable {

	private int departureOnWeekDay;
	private int arrivalForDepartureOnWeekDay;
	private Set<String> scheduledRouteNames = new HashSet<String>();
	private List<ScheduledTripStop> scheduledTripStops = new ArrayList<ScheduledTripStop>();

	public ScheduledStop() {
	}

	public ScheduledStop(Parcel in) {
		// Read in the order writeToParcel writes.
		objectid = in.readString();
		name = in.readString();
		timezone = in.readString();
		lat = in.readDouble();
		lon = in.readDouble();
		address = in.readString();
		city = in.readString();
		directions = in.readString();
		shortName = in.readString();
		zipcode = in.readString();
		departureOnWeekDay = in.readInt();
		arrivalForDepartureOnWeekDay = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(objectid);
		dest.writeString(name);
		dest.writeString(timezone);
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeString(address);
		dest.writeString(city);
		dest.writeString(directions);
		dest.writeString(shortName);
		dest.writeString(zipcode);
		dest.writeInt(departureOnWeekDay);
		dest.writeInt(arrivalForDepartureOnWeekDay);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ScheduledStop> CREATOR = new Parcelable.Creator<ScheduledStop>() {
		public ScheduledStop createFromParcel(Parcel in) {
			return new ScheduledStop(in);
		}

		public ScheduledStop[] newArray(int size) {
			return new ScheduledStop[size];
		}
	};

	@Override
	public int compareTo(ScheduledStop other) {
		return name.compareTo(other.name);
	}

	public boolean hasAnyDepartures() {
		return departureOnWeekDay != 0;
	}

	public boolean hasAnyArrivals() {
		return arrivalForDepartureOnWeekDay != 0;
	}

	public boolean departsOnWeekday(int day) {
		return (departureOnWeekDay & (1 << day)) != 0;
	}

	public boolean arrivesForDepartureOnWeekDay(int day) {
		return (arrivalForDepartureOnWeekDay & (1 << day)) != 0;
	}

	/**
	 * The ends of the trip stop list, which ScheduledService sorts by time of day.
	 */
	public ScheduledTripStop getFirstScheduledTripStop() {
		return scheduledTripStops.get(0);
	}

	public ScheduledTripStop getLastScheduledTripStop() {
		return scheduledTripStops.get(scheduledTripStops.size() - 1);
	}

	public int getDepartureOnWeekDay() {
		return departureOnWeekDay;
	}

	public void setDepartureOnWeekDay(int departureOnWeekDay) {
		this.departureOnWeekDay = departureOnWeekDay;
	}

	public int getArrivalForDepartureOnWeekDay() {
		return arrivalForDepartureOnWeekDay;
	}

	public void setArrivalForDepartureOnWeekDay(int arrivalForDepartureOnWeekDay) {
		this.arrivalForDepartureOnWeekDay = arrivalForDepartureOnWeekDay;
	}

	public Set<String> getScheduledRouteNames() {
		return scheduledRouteNames;
	}

	public List<ScheduledTripStop> getScheduledTripStops() {
		return scheduledTripStops;
	}

	private String objectid;
	private String name;
	private String timezone;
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
