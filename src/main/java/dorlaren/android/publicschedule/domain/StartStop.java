/*
 * Carries a leg's start and end stop object ids between Android components as a Parcelable.
 * writeToParcel writes the two strings in field order, and CREATOR reads them back in the same
 * order because Java evaluates constructor arguments left to right. Changing either order would
 * swap start and end.
 */
package dorlaren.android.publicschedule.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A pair of consecutive stops that a leg runs between, by stop object id. BusMapFragment draws
 * the Path whose ids match.
 */
public class StartStop implements Parcelable {

	private String startStopId;
	private String endStopId;

	public StartStop(String startStopId, String endStopId) {
		this.startStopId = startStopId;
		this.endStopId = endStopId;
	}

	public String getStartStopId() {
		return startStopId;
	}

	public String getEndStopId() {
		return endStopId;
	}

	@Override
	public int describeContents() {
		// The contents hold no file descriptors, so no flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(startStopId);
		dest.writeString(endStopId);
	}

	public static final Parcelable.Creator<StartStop> CREATOR = new Parcelable.Creator<StartStop>() {
		public StartStop createFromParcel(Parcel in) {
			return new StartStop(in.readString(), in.readString());
		}

		public StartStop[] newArray(int size) {
			return new StartStop[size];
		}
	};
}
