/*
 * Jackson bean for one call of a trip at a stop, naming the stop by id and ordered within its trip
 * by sequence. The times and sequence are boxed and stay null when absent. The pickup and dropoff
 * types are primitives that default to 0, which GTFS reads as a regular pickup or drop-off.
 */
package dorlaren.android.publicschedule.domain.gtfs;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A trip's call at a stop. Times are seconds after the service day's midnight and may pass 86400; pickup and dropoff types follow GTFS (1 = none).
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class StopTime {
	private String objectid;
	private String stopId;
	private Integer sequence;
	/**
	 * Example: a call 30 minutes past midnight on the day after the service day arrives at 86400 +
	 * 1800 = 88200.
	 */
	private Integer arrivalSeconds;
	private Integer departureSeconds;
	/**
	 * Uses the same code as ScheduledTripStop.NO_PICKUP_AVAILABLE, where 1 means none.
	 */
	private int pickupType;
	private int dropoffType;

	public String getObjectid() {
		return objectid;
	}

	public void setObjectid(String objectid) {
		this.objectid = objectid;
	}

	public String getStopId() {
		return stopId;
	}

	public void setStopId(String stopId) {
		this.stopId = stopId;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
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
}
