/*
 * Pairs a stop with a weekday and orders pairs by stop name alone, so entries for one stop on
 * different days compare as equal.
 */
package dorlaren.android.publicschedule.domain;

/**
 * A stop in a pick list, with the weekday (1 = Sunday .. 7 = Saturday, or -1 for none) on which
 * the list reaches it. Sorted by stop name, in the same order as the list's sorted names.
 */
public class ScheduledStopOnDay implements Comparable<ScheduledStopOnDay> {

	private ScheduledStop scheduledStop;
	private int dayOfWeek;

	public ScheduledStopOnDay(ScheduledStop scheduledStop, int dayOfWeek) {
		this.scheduledStop = scheduledStop;
		this.dayOfWeek = dayOfWeek;
	}

	public ScheduledStop getScheduledStop() {
		return scheduledStop;
	}

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	@Override
	public int compareTo(ScheduledStopOnDay other) {
		// Delegates to ScheduledStop's name order, so null names throw here too.
		return scheduledStop.compareTo(other.scheduledStop);
	}
}
