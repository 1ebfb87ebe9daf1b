/*
 * Filled in two steps from schedule data, the boarding trip stop first and the leaving trip stop
 * second, each moving its time by a day offset; the trip status is attached later. Itinerary reads
 * the departure and arrival seconds for its durations and labels. As a Parcel it writes the scalar
 * fields, then the paths as counted string triples, then the start stops, then the status, and the
 * Parcel constructor reads in that exact order.
 */
package dorlaren.android.publicschedule.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import dorlaren.android.publicschedule.domain.gtfs.Path;

/**
 * One ride of an itinerary: the trip's route, where the rider boards and leaves, and the times
 * there in seconds after the service date's midnight. paths and startStops draw it on the map;
 * configuredTripStatus is the server's status of the trip, null until it arrives.
 */
public class Leg implements Parcelable {

	/**
	 * Both lists start empty, so writeToParcel can count and write them without a null check, and
	 * the Parcel constructor appends to them.
	 */
	private List<Path> paths = new ArrayList<Path>();
	private List<StartStop> startStops = new ArrayList<StartStop>();
	private String routeName;
	private String color;
	private String departureStopName;
	private String destinationStopName;
	/**
	 * Numeric stop ids, parsed from the stops' string objectid.
	 */
	private long departureScheduledStopObjectid;
	private long destinationScheduledStopObjectid;
	private String departureStopTimezone;
	private String destinationStopTimezone;
	/**
	 * Copied from the stops so the leg alone locates both ends.
	 */
	private double departureLatitude;
	private double departureLongitude;
	private double destinationLatitude;
	private double destinationLongitude;
	/**
	 * Can exceed 86400 once a day offset is added.
	 */
	private int departureStopDepartureSeconds;
	private int destinationStopArrivalSeconds;
	/**
	 * Neither Info method sets it; it comes only from its setter or a Parcel.
	 */
	private int tripDepartureSeconds;
	private ConfiguredTripStatus configuredTripStatus;

	public Leg() {
	}

	/**
	 * Takes the route and the departure values from the trip stop where the rider boards; its
	 * departure time is moved by dayOffsetSeconds.
	 */
	public void setDepartureInfoFromScheduledTripStop(ScheduledTripStop st, int dayOffsetSeconds) {
		// Requires the trip stop's trip and stop to be set; a missing one throws
		// NullPointerException here.
		routeName = st.getScheduledTrip().getRouteName();
		color = st.getScheduledTrip().getColor();
		departureStopName = st.getScheduledStop().getName();
		// parseLong throws NumberFormatException when the objectid is not a whole number, leaving
		// the leg half filled.
		departureScheduledStopObjectid = Long.parseLong(st.getScheduledStop().getObjectid());
		departureStopTimezone = st.getScheduledStop().getTimezone();
		departureLatitude = st.getScheduledStop().getLat();
		departureLongitude = st.getScheduledStop().getLon();
		// Example: a trip stop leaving at 25200 (07:00) with an offset of 86400 gives 111600,
		// which Itinerary formats as 07:00 on the next day.
		departureStopDepartureSeconds = st.getDepartureSeconds() + dayOffsetSeconds;
	}

	/**
	 * Takes the destination values from the trip stop where the rider leaves; its arrival time is
	 * moved by dayOffsetSeconds.
	 */
	public void setDestinationInfoFromScheduledTripStop(ScheduledTripStop st, int dayOffsetSeconds) {
		destinationStopName = st.getScheduledStop().getName();
		destinationScheduledStopObjectid = Long.parseLong(st.getScheduledStop().getObjectid());
		destinationStopTimezone = st.getScheduledStop().getTimezone();
		destinationLatitude = st.getScheduledStop().getLat();
		destinationLongitude = st.getScheduledStop().getLon();
		// Arrival, not departure, time of the trip stop, so the leg ends when the bus reaches the
		// stop.
		destinationStopArrivalSeconds = st.getArrivalSeconds() + dayOffsetSeconds;
	}

	public Leg(Parcel in) {
		// Read in the order writeToParcel writes.
		routeName = in.readString();
		color = in.readString();
		departureStopName = in.readString();
		destinationStopName = in.readString();
		departureScheduledStopObjectid = in.readLong();
		destinationScheduledStopObjectid = in.readLong();
		departureStopTimezone = in.readString();
		destinationStopTimezone = in.readString();
		departureLatitude = in.readDouble();
		departureLongitude = in.readDouble();
		destinationLatitude = in.readDouble();
		destinationLongitude = in.readDouble();
		departureStopDepartureSeconds = in.readInt();
		destinationStopArrivalSeconds = in.readInt();
		tripDepartureSeconds = in.readInt();
		// Count first, then that many triples; a count of 0 leaves paths empty.
		for (int i = in.readInt(); i > 0; i--) {
			Path path = new Path();
			// Start id, end id, then path text, the order the writer uses.
			path.setStartStopId(in.readString());
			path.setEndStopId(in.readString());
			path.setPath(in.readString());
			paths.add(path);
		}
		// Appended to the empty list made by the field initializer.
		in.readTypedList(startStops, StartStop.CREATOR);
		// Comes back null when null was written, so a leg without status stays without one after
		// the trip through the Parcel.
		configuredTripStatus = in.readParcelable(ConfiguredTripStatus.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(routeName);
		dest.writeString(color);
		dest.writeString(departureStopName);
		dest.writeString(destinationStopName);
		dest.writeLong(departureScheduledStopObjectid);
		dest.writeLong(destinationScheduledStopObjectid);
		dest.writeString(departureStopTimezone);
		dest.writeString(destinationStopTimezone);
		dest.writeDouble(departureLatitude);
		dest.writeDouble(departureLongitude);
		dest.writeDouble(destinationLatitude);
		dest.writeDouble(destinationLongitude);
		dest.writeInt(departureStopDepartureSeconds);
		dest.writeInt(destinationStopArrivalSeconds);
		dest.writeInt(tripDepartureSeconds);
		// The count tells the reader how many string triples follow.
		dest.writeInt(paths.size());
		for (Path path : paths) {
			dest.writeString(path.getStartStopId());
			dest.writeString(path.getEndStopId());
			dest.writeString(path.getPath());
		}
		// Each StartStop writes itself; the reader needs StartStop.CREATOR to rebuild them.
		dest.writeTypedList(startStops);
		// The status's class name goes along, so the reader passes ConfiguredTripStatus's class
		// loader to find it.
		dest.writeParcelable(configuredTripStatus, flags);
	}

	@Override
	public int describeContents() {
		// Nothing here is a file descriptor.
		return 0;
	}

	public static final Parcelable.Creator<Leg> CREATOR = new Parcelable.Creator<Leg>() {
		public Leg createFromParcel(Parcel in) {
			return new Leg(in);
		}

		public Leg[] newArray(int size) {
			return new Leg[size];
		}
	};

	public List<Path> getPaths() {
		// Returns the live list, so changes to it change what the leg writes to a Parcel.
		return paths;
	}

	public void setPaths(List<Path> paths) {
		this.paths = paths;
	}

	public List<StartStop> getStartStops() {
		return startStops;
	}

	public void setStartStops(List<StartStop> startStops) {
		this.startStops = startStops;
	}

	public String getRouteName() {
		return routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getDepartureStopName() {
		return departureStopName;
	}

	public void setDepartureStopName(String departureStopName) {
		this.departureStopName = departureStopName;
	}

	public String getDestinationStopName() {
		return destinationStopName;
	}

	public void setDestinationStopName(String destinationStopName) {
		this.destinationStopName = destinationStopName;
	}

	public long getDepartureScheduledStopObjectid() {
		return departureScheduledStopObjectid;
	}

	public void setDepartureScheduledStopObjectid(long departureScheduledStopObjectid) {
		this.departureScheduledStopObjectid = departureScheduledStopObjectid;
	}

	public long getDestinationScheduledStopObjectid() {
		return destinationScheduledStopObjectid;
	}

	public void setDestinationScheduledStopObjectid(long destinationScheduledStopObjectid) {
		this.destinationScheduledStopObjectid = destinationScheduledStopObjectid;
	}

	public String getDepartureStopTimezone() {
		return departureStopTimezone;
	}

	public void setDepartureStopTimezone(String departureStopTimezone) {
		this.departureStopTimezone = departureStopTimezone;
	}

	public String getDestinationStopTimezone() {
		return destinationStopTimezone;
	}

	public void setDestinationStopTimezone(String destinationStopTimezone) {
		this.destinationStopTimezone = destinationStopTimezone;
	}

	public double getDepartureLatitude() {
		return departureLatitude;
	}

	public void setDepartureLatitude(double departureLatitude) {
		this.departureLatitude = departureLatitude;
	}

	public double getDepartureLongitude() {
		return departureLongitude;
	}

	public void setDepartureLongitude(double departureLongitude) {
		this.departureLongitude = departureLongitude;
	}

	public double getDestinationLatitude() {
		return destinationLatitude;
	}

	public void setDestinationLatitude(double destinationLatitude) {
		this.destinationLatitude = destinationLatitude;
	}

	public double getDestinationLongitude() {
		return destinationLongitude;
	}

	public void setDestinationLongitude(double destinationLongitude) {
		this.destinationLongitude = destinationLongitude;
	}

	public int getDepartureStopDepartureSeconds() {
		return departureStopDepartureSeconds;
	}

	public void setDepartureStopDepartureSeconds(int departureStopDepartureSeconds) {
		this.departureStopDepartureSeconds = departureStopDepartureSeconds;
	}

	public int getDestinationStopArrivalSeconds() {
		return destinationStopArrivalSeconds;
	}

	public void setDestinationStopArrivalSeconds(int destinationStopArrivalSeconds) {
		this.destinationStopArrivalSeconds = destinationStopArrivalSeconds;
	}

	public int getTripDepartureSeconds() {
		return tripDepartureSeconds;
	}

	public void setTripDepartureSeconds(int tripDepartureSeconds) {
		this.tripDepartureSeconds = tripDepartureSeconds;
	}

	public ConfiguredTripStatus getConfiguredTripStatus() {
		// Null until set; Itinerary.needsConfiguredTripStatusUpdate treats null as not yet
		// received.
		return configuredTripStatus;
	}

	public void setConfiguredTripStatus(ConfiguredTripStatus configuredTripStatus) {
		this.configuredTripStatus = configuredTripStatus;
	}
}
