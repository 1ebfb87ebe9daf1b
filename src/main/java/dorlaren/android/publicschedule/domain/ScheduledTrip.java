/*
 * Holds a trip's route data and its trip stops as a chain walked through getNextScheduledTripStop;
 * getStartStopsFor walks that chain to list the stop pairs between two points of the trip.
 */
package dorlaren.android.publicschedule.domain;

import java.util.ArrayList;
import java.util.List;

import dorlaren.android.publicschedule.domain.gtfs.Path;

/**
 * One trip of a route: its weekdays (index = Calendar weekday, 1 = Sunday .. 7 = Saturday; index
 * 0 is unused) and the first of its trip stops, from which the rest follow.
 */
public class ScheduledTrip {

	/**
	 * Eight slots so the Calendar weekday can index directly, Saturday being 7.
	 */
	private boolean [] dayOfWeekSchedule = new boolean[8];
	private String routeName;
	private String color;
	private String name;
	private List<Path> paths;
	private ScheduledTripStop firstScheduledTripStop;

	/**
	 * The consecutive (stop, next stop) pairs the trip runs from the trip stop at startStopId with
	 * startSequence to the one at endStopId with endSequence. Empty when the trip has no such run.
	 */
	public List<StartStop> getStartStopsFor(String startStopId, Integer startSequence, String endStopId, Integer endSequence) {
		List<StartStop> startStops = new ArrayList<StartStop>();

		ScheduledTripStop ts = firstScheduledTripStop;
		// Both the stop id and the sequence must match, since one trip can stop at the same stop
		// more than once. If nothing matches, ts ends null and the result is empty.
		while ((ts != null) && !(ts.getScheduledStop().getObjectid().equals(startStopId) && ts.getStopSequence().equals(startSequence))) {
			ts = ts.getNextScheduledTripStop();
		}

		// Example: stops A1, B2, C3, D4 from A1 to C3 give (A,B), (B,C); with an end that never
		// matches the walk runs to D, giving (C,D) too; a start equal to the end gives none.
		while ((ts != null) && (ts.getNextScheduledTripStop() != null)
				&& !(ts.getScheduledStop().getObjectid().equals(endStopId) && ts.getStopSequence().equals(endSequence))) {
			ScheduledTripStop next = ts.getNextScheduledTripStop();
			startStops.add(new StartStop(ts.getScheduledStop().getObjectid(), next.getScheduledStop().getObjectid()));
			ts = next;
		}

		return startStops;
	}

	public boolean[] getDayOfWeekSchedule() {
		return dayOfWeekSchedule;
	}

	public void setDayOfWeekSchedule(boolean[] dayOfWeekSchedule) {
		this.dayOfWeekSchedule = dayOfWeekSchedule;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Path> getPaths() {
		return paths;
	}

	public void setPaths(List<Path> paths) {
		this.paths = paths;
	}

	public ScheduledTripStop getFirstScheduledTripStop() {
		return firstScheduledTripStop;
	}

	public void setFirstScheduledTripStop(ScheduledTripStop firstScheduledTripStop) {
		this.firstScheduledTripStop = firstScheduledTripStop;
	}
}
