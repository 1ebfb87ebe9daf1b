/*
 * Holds one trip's call at one stop as a node in two doubly linked lists: one along the trip, and
 * one across every trip that calls at the same stop. It also holds the weekday masks that say when
 * riders may board or leave. The mask tests shift 1 by the Calendar weekday. compareTo orders
 * calls by time of day. Everything else is plain state filled by setters, and no method here keeps
 * the prev and next links consistent, so whoever links one side must also link the other.
 */
package dorlaren.android.publicschedule.domain;

/**
 * One trip's call at one stop, linked along its trip (prev/next trip stop) and among all trip
 * stops at the same stop (prev/next stop stop). Times are seconds after midnight, normalized into
 * one day; the day increments say how many days past the trip's service day they fall. The
 * weekday masks have bit 2^day set for each Calendar weekday (1 = Sunday .. 7 = Saturday) on
 * which riders may board or leave here.
 */
public class ScheduledTripStop implements Comparable<ScheduledTripStop> {

	// GTFS pickup_type and drop_off_type: 1 means none is available.
	public static final int NO_PICKUP_AVAILABLE = 1;
	public static final int NO_DROPOFF_AVAILABLE = 1;

	/**
	 * Weekday bit mask read by picksUpOnWeekDay; left at 0, it makes every weekday test return
	 * false.
	 */
	private int pickupOnWeekDay;
	private int dropoffOnWeekDay;
	private ScheduledTrip scheduledTrip;
	private ScheduledService scheduledService;
	private ScheduledStop scheduledStop;
	private String objectid;
	/**
	 * Boxed, so it stays null until a setter stores a sequence.
	 */
	private Integer stopSequence;
	private Integer arrivalSeconds;
	private Integer departureSeconds;
	private int pickupType;
	private int dropoffType;
	/**
	 * Days past the trip's service day on which the pickup falls; for example, a call 90000 s
	 * after that midnight is kept as 3600 with increment 1.
	 */
	private Integer pickupDayIncrement;
	private Integer dropoffDayIncrement;
	/**
	 * Neighbours along the same trip; the setters store whatever they are given, so the caller
	 * must set both directions.
	 */
	private ScheduledTripStop prevScheduledTripStop;
	private ScheduledTripStop nextScheduledTripStop;
	/**
	 * Stop-wide neighbours, set independently of the trip links, so one call sits in both lists at
	 * once.
	 */
	private ScheduledTripStop prevScheduledStopStop;
	private ScheduledTripStop nextScheduledStopStop;

	/**
	 * Tests bit day of the mask. For Monday (day 2) it checks 1 << 2 = 4, so a mask of 4 picks up
	 * on Monday only. Java uses only the low five bits of the shift count, so day 33 would test
	 * bit 1; keep day in 1..7.
	 */
	public boolean picksUpOnWeekDay(int day) {
		return (pickupOnWeekDay & (1 << day)) != 0;
	}

	/**
	 * Same test against the dropoff mask; for example, a mask of 2 | 128 = 130 allows leaving on
	 * Sunday and Saturday only.
	 */
	public boolean dropsOffOnWeekDay(int day) {
		return (dropoffOnWeekDay & (1 << day)) != 0;
	}

	/**
	 * By time of day at the stop: departure seconds, then arrival seconds. The transfer walks in
	 * ScheduledService follow this order.
	 */
	@Override
	public int compareTo(ScheduledTripStop other) {
		// Both times are unboxed here, so every compared call needs departure and arrival seconds
		// set, or a NullPointerException follows. Example: departures of 3600 and 3600 tie, so
		// arrivals of 3500 and 3540 decide and the first sorts earlier.
		int c = departureSeconds.compareTo(other.departureSeconds);
		return (c != 0) ? c : arrivalSeconds.compareTo(other.arrivalSeconds);
	}

	public int getPickupOnWeekDay() {
		return pickupOnWeekDay;
	}

	public void setPickupOnWeekDay(int pickupOnWeekDay) {
		this.pickupOnWeekDay = pickupOnWeekDay;
	}

	public int getDropoffOnWeekDay() {
		return dropoffOnWeekDay;
	}

	public void setDropoffOnWeekDay(int dropoffOnWeekDay) {
		this.dropoffOnWeekDay = dropoffOnWeekDay;
	}

	public ScheduledTrip getScheduledTrip() {
		return scheduledTrip;
	}

	public void setScheduledTrip(ScheduledTrip scheduledTrip) {
		this.scheduledTrip = scheduledTrip;
	}

	public ScheduledService getScheduledService() {
		return scheduledService;
	}

	public void setScheduledService(ScheduledService scheduledService) {
		this.scheduledService = scheduledService;
	}

	public ScheduledStop getScheduledStop() {
		return scheduledStop;
	}

	public void setScheduledStop(ScheduledStop scheduledStop) {
		this.scheduledStop = scheduledStop;
	}

	public String getObjectid() {
		return objectid;
	}

	public void setObjectid(String objectid) {
		this.objectid = objectid;
	}

	public Integer getStopSequence() {
		return stopSequence;
	}

	public void setStopSequence(Integer stopSequence) {
		this.stopSequence = stopSequence;
	}

	public Integer getArrivalSeconds() {
		return arrivalSeconds;
	}

	public void setArrivalSeconds(Integer arrivalSeconds) {
		this.arrivalSeconds = arrivalSeconds;
	}

	public Integer getDepartureSeconds() {
		return departureSeconds;
	}

	public void setDepartureSeconds(Integer departureSeconds) {
		this.departureSeconds = departureSeconds;
	}

	public int getPickupType() {
		return pickupType;
	}

	public void setPickupType(int pickupType) {
		this.pickupType = pickupType;
	}

	public int getDropoffType() {
		return dropoffType;
	}

	public void setDropoffType(int dropoffType) {
		this.dropoffType = dropoffType;
	}

	public Integer getPickupDayIncrement() {
		return pickupDayIncrement;
	}

	public void setPickupDayIncrement(Integer pickupDayIncrement) {
		this.pickupDayIncrement = pickupDayIncrement;
	}

	public Integer getDropoffDayIncrement() {
		return dropoffDayIncrement;
	}

	public void setDropoffDayIncrement(Integer dropoffDayIncrement) {
		this.dropoffDayIncrement = dropoffDayIncrement;
	}

	public ScheduledTripStop getPrevScheduledTripStop() {
		return prevScheduledTripStop;
	}

	public void setPrevScheduledTripStop(ScheduledTripStop prevScheduledTripStop) {
		this.prevScheduledTripStop = prevScheduledTripStop;
	}

	public ScheduledTripStop getNextScheduledTripStop() {
		return nextScheduledTripStop;
	}

	public void setNextScheduledTripStop(ScheduledTripStop nextScheduledTripStop) {
		this.nextScheduledTripStop = nextScheduledTripStop;
	}

	public ScheduledTripStop getPrevScheduledStopStop() {
		return prevScheduledStopStop;
	}

	public void setPrevScheduledStopStop(ScheduledTripStop prevScheduledStopStop) {
		this.prevScheduledStopStop = prevScheduledStopStop;
	}

	public ScheduledTripStop getNextScheduledStopStop() {
		return nextScheduledStopStop;
	}

	public void setNextScheduledStopStop(ScheduledTripStop nextScheduledStopStop) {
		this.nextScheduledStopStop = nextScheduledStopStop;
	}
}
