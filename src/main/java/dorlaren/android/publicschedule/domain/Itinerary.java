/*
 * Holds the legs of one way with its service date and zone, answers timing questions over the
 * legs, and turns second counts into clock labels. Leg times are seconds from the service day's
 * start, so durations are plain differences, while labels rebuild the instant from serviceDate. As
 * a Parcel it writes date, zone, then the leg list.
 */
package dorlaren.android.publicschedule.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A way from the departure stop to the destination stop on the service date (MM/dd/yyyy): one leg,
 * or two with a transfer between them.
 */
public class Itinerary implements Parcelable {

	/**
	 * Starts empty; getFirstLeg and getDuration throw IndexOutOfBoundsException while it stays
	 * empty.
	 */
	private List<Leg> legs = new ArrayList<Leg>();
	private String serviceDate;
	private String timezone;

	public Itinerary() {
	}

	public Itinerary(Parcel in) {
		serviceDate = in.readString();
		timezone = in.readString();
		// Legs are appended to the list made by the field initializer.
		in.readTypedList(legs, Leg.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(serviceDate);
		dest.writeString(timezone);
		dest.writeTypedList(legs);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Itinerary> CREATOR = new Parcelable.Creator<Itinerary>() {
		public Itinerary createFromParcel(Parcel in) {
			return new Itinerary(in);
		}

		public Itinerary[] newArray(int size) {
			return new Itinerary[size];
		}
	};

	public Leg getFirstLeg() {
		return legs.get(0);
	}

	public int getFirstLegDepartureSeconds() {
		return getFirstLeg().getDepartureStopDepartureSeconds();
	}

	/**
	 * From the first departure to the last arrival, layovers included.
	 */
	public int getDuration() {
		// Example: legs 28800-32400 and 34200-36900 give 36900 - 28800 = 8100 seconds.
		return legs.get(legs.size() - 1).getDestinationStopArrivalSeconds() - getFirstLegDepartureSeconds();
	}

	/**
	 * The time spent riding: each leg's arrival less its departure, layovers left out.
	 */
	public int getTravelTime() {
		int travelTime = 0;
		for (Leg leg : legs) {
			// Same legs: 3600 + 2700 = 6300 seconds, the 1800-second layover left out.
			travelTime += leg.getDestinationStopArrivalSeconds() - leg.getDepartureStopDepartureSeconds();
		}
		return travelTime;
	}

	/**
	 * True while a leg has no trip status from the server yet.
	 */
	public boolean needsConfiguredTripStatusUpdate() {
		for (Leg leg : legs) {
			if (leg.getConfiguredTripStatus() == null) {
				// Stops at the first leg without status; an itinerary with no legs returns false.
				return true;
			}
		}
		return false;
	}

	public String formatSecondsAsTimeString(String tz, int seconds) {
		return formatSecondsAsTimeString(tz, seconds, false);
	}

	/**
	 * "hh:mm AM" for that many seconds after the start of the service date, shown in zone tz, with
	 * the zone's short name after it when withZone is true. The start of the day is found as
	 * WheresMyBus.requestTripStatus finds it (noon less twelve hours), so the label and the
	 * departure time sent to the server agree.
	 */
	public String formatSecondsAsTimeString(String tz, int seconds, boolean withZone) {
		Date noon;
		try {
			// Parsed in the device's default zone; on a day when clocks change, noon less twelve
			// hours is not local midnight but off by the shift.
			noon = new SimpleDateFormat("MM/dd/yyyy HH:mm").parse(serviceDate + " 12:00");
		} catch (ParseException pe) {
			// A serviceDate not in MM/dd/yyyy form surfaces as an unchecked exception.
			throw new RuntimeException("Error parsing internal date string", pe);
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(noon);
		calendar.add(Calendar.HOUR_OF_DAY, -12);
		// Example: with the device zone equal to tz on an ordinary day, 30600 seconds gives "08:30
		// AM".
		calendar.add(Calendar.SECOND, seconds);

		TimeZone timeZone = TimeZone.getTimeZone(tz);
		SimpleDateFormat format = new SimpleDateFormat("hh:mm aa");
		format.setTimeZone(timeZone);
		String text = format.format(calendar.getTime());
		if (withZone) {
			// The daylight flag is taken at the formatted instant, so one zone prints its summer
			// or winter short name depending on the date.
			text += " " + timeZone.getDisplayName(timeZone.inDaylightTime(calendar.getTime()), TimeZone.SHORT);
		}
		return text;
	}

	public List<Leg> getLegs() {
		return legs;
	}

	public void setLegs(List<Leg> legs) {
		this.legs = legs;
	}

	public String getServiceDate() {
		return serviceDate;
	}

	public void setServiceDate(String serviceDate) {
		this.serviceDate = serviceDate;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
}
