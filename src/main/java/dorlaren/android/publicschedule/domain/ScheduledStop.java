/*
 * Adds to the base stop two weekday bitmasks and the trip stops made there. The masks answer quick
 * yes-or-no questions for a weekday, while the trip stop list gives the first and last service. A
 * Parcel carries the inherited stop fields and the two masks, so a rebuilt stop has empty route
 * name and trip stop collections.
 */
package dorlaren.android.publicschedule.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dorlaren.android.publicschedule.domain.gtfs.Stop;

/**
 * A stop of the public schedule with every trip stop made there. The weekday masks have bit 2^day set for each Calendar
 * weekday (1 = Sunday .. 7 = Saturday): departureOnWeekDay for days riders can board here,
 * arrivalForDepartureOnWeekDay for days of the trips that let riders off here. Sorted by name.
 * Only the stop's own fields are parceled, not the trip stop graph.
 */
public class ScheduledStop extends Stop implements Comparable<ScheduledStop>, Parcelable {

	/**
	 * Zero means no day at all; hasAnyDepartures and hasAnyArrivals test just that.
	 */
	private int departureOnWeekDay;
	private int arrivalForDepartureOnWeekDay;
	/**
	 * A set, so adding the same route name twice keeps one copy.
	 */
	private Set<String> scheduledRouteNames = new HashSet<String>();
	private List<ScheduledTripStop> scheduledTripStops = new ArrayList<ScheduledTripStop>();

	public ScheduledStop() {
	}

	/**
	 * Rebuilds the base fields through their setters, in the writer's order.
	 */
	public ScheduledStop(Parcel in) {
		// Read in the order writeToParcel writes.
		setObjectid(in.readString());
		setName(in.readString());
		setTimezone(in.readString());
		setLat(in.readDouble());
		setLon(in.readDouble());
		setAddress(in.readString());
		setCity(in.readString());
		setDirections(in.readString());
		setShortName(in.readString());
		setZipcode(in.readString());
		departureOnWeekDay = in.readInt();
		arrivalForDepartureOnWeekDay = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getObjectid());
		dest.writeString(getName());
		dest.writeString(getTimezone());
		dest.writeDouble(getLat());
		dest.writeDouble(getLon());
		dest.writeString(getAddress());
		dest.writeString(getCity());
		dest.writeString(getDirections());
		dest.writeString(getShortName());
		dest.writeString(getZipcode());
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
		// String.compareTo is case sensitive, so "Zoo" sorts before "apple"; a null name throws
		// NullPointerException.
		return getName().compareTo(other.getName());
	}

	public boolean hasAnyDepartures() {
		return departureOnWeekDay != 0;
	}

	public boolean hasAnyArrivals() {
		return arrivalForDepartureOnWeekDay != 0;
	}

	public boolean departsOnWeekday(int day) {
		// Example: Monday to Friday (days 2..6) is 4+8+16+32+64 = 124; departsOnWeekday(2) tests
		// bit 4 and is true, departsOnWeekday(7) tests 128 and is false.
		return (departureOnWeekDay & (1 << day)) != 0;
	}

	public boolean arrivesForDepartureOnWeekDay(int day) {
		return (arrivalForDepartureOnWeekDay & (1 << day)) != 0;
	}

	/**
	 * The ends of the trip stop list, which ScheduledService sorts by time of day.
	 */
	public ScheduledTripStop getFirstScheduledTripStop() {
		// Throws IndexOutOfBoundsException when the stop has no trip stops.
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

	/**
	 * No setter: this returns the live list, so adding to it changes the stop.
	 */
	public List<ScheduledTripStop> getScheduledTripStops() {
		return scheduledTripStops;
	}
}
