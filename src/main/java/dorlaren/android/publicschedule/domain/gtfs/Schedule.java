/*
 * Jackson bean for one weekday entry; a missing dayOfWeek leaves 0, which matches no Calendar
 * weekday.
 */
package dorlaren.android.publicschedule.domain.gtfs;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A weekday a trip runs on: 1 = Sunday through 7 = Saturday, as Calendar counts them.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Schedule {
	private int dayOfWeek;

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}
}
