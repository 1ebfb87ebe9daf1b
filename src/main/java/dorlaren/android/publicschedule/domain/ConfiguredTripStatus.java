/*
 * Jackson fills it from JSON, ignoring unknown keys, and it then crosses component boundaries as a
 * Parcel, including inside a Leg. The eight status strings are written first, then a 0 or 1 flag
 * for the bus position, then, only when the flag is 1, the position's fields and its path. The
 * Parcel constructor rebuilds the CoachPosition by hand from that same sequence, so a field added
 * to either class must be written and read at the same point in both methods.
 */
package dorlaren.android.publicschedule.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The server's status of one leg's trip: global status and service alert, the departure and
 * destination status, each with a "#RRGGBB" colour or null, and the bus's position.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ConfiguredTripStatus implements Parcelable {

	private CoachPosition coachPosition;
	private String globalStatusText;
	private String globalStatusTextColor;
	private String globalServiceAlertText;
	private String globalServiceAlertTextColor;
	private String departureDisplayStatus;
	private String departureDisplayStatusColor;
	private String destinationDisplayStatus;
	private String destinationDisplayStatusColor;

	/**
	 * Needed by Jackson, which creates the object and then calls the setters.
	 */
	public ConfiguredTripStatus() {
	}

	public ConfiguredTripStatus(Parcel in) {
		// Read in the order writeToParcel writes.
		globalStatusText = in.readString();
		globalStatusTextColor = in.readString();
		globalServiceAlertText = in.readString();
		globalServiceAlertTextColor = in.readString();
		departureDisplayStatus = in.readString();
		departureDisplayStatusColor = in.readString();
		destinationDisplayStatus = in.readString();
		destinationDisplayStatusColor = in.readString();
		// A 0 flag means no position was written and coachPosition stays null; nothing more is
		// read after it.
		if (in.readInt() == 1) {
			coachPosition = new CoachPosition();
			coachPosition.setName(in.readString());
			// readValue keeps a null latitude or longitude as null, matching writeValue in
			// writeToParcel.
			coachPosition.setLatitude((Double) in.readValue(Double.class.getClassLoader()));
			coachPosition.setLongitude((Double) in.readValue(Double.class.getClassLoader()));
			coachPosition.setCourse(in.readFloat());
			int points = in.readInt();
			// A count of -1 leaves the path null; 0 gives an empty list. With 2 points the next
			// four doubles are read as lat, lng, lat, lng.
			if (points >= 0) {
				coachPosition.setVehiclePath(new ArrayList<LatLng2>());
				for (int i = 0; i < points; i++) {
					LatLng2 point = new LatLng2();
					// Latitude before longitude, the order writeToParcel uses.
					point.setLat(in.readDouble());
					point.setLng(in.readDouble());
					coachPosition.getVehiclePath().add(point);
				}
			}
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(globalStatusText);
		dest.writeString(globalStatusTextColor);
		dest.writeString(globalServiceAlertText);
		dest.writeString(globalServiceAlertTextColor);
		dest.writeString(departureDisplayStatus);
		dest.writeString(departureDisplayStatusColor);
		dest.writeString(destinationDisplayStatus);
		dest.writeString(destinationDisplayStatusColor);
		// Flag first so the reader knows whether position fields follow.
		dest.writeInt(coachPosition == null ? 0 : 1);
		if (coachPosition != null) {
			dest.writeString(coachPosition.getName());
			// writeValue rather than writeDouble, because the coordinates are boxed and may be
			// null.
			dest.writeValue(coachPosition.getLatitude());
			dest.writeValue(coachPosition.getLongitude());
			dest.writeFloat(coachPosition.getCourse());
			// -1 stands for no path at all
			dest.writeInt(coachPosition.getVehiclePath() == null ? -1 : coachPosition.getVehiclePath().size());
			if (coachPosition.getVehiclePath() != null) {
				for (LatLng2 point : coachPosition.getVehiclePath()) {
					dest.writeDouble(point.getLat());
					dest.writeDouble(point.getLng());
				}
			}
		}
	}

	@Override
	public int describeContents() {
		// No file descriptors inside, so no content flags.
		return 0;
	}

	public static final Parcelable.Creator<ConfiguredTripStatus> CREATOR = new Parcelable.Creator<ConfiguredTripStatus>() {
		public ConfiguredTripStatus createFromParcel(Parcel in) {
			return new ConfiguredTripStatus(in);
		}

		public ConfiguredTripStatus[] newArray(int size) {
			return new ConfiguredTripStatus[size];
		}
	};

	public CoachPosition getCoachPosition() {
		return coachPosition;
	}

	public void setCoachPosition(CoachPosition coachPosition) {
		this.coachPosition = coachPosition;
	}

	public String getGlobalStatusText() {
		return globalStatusText;
	}

	public void setGlobalStatusText(String globalStatusText) {
		this.globalStatusText = globalStatusText;
	}

	public String getGlobalStatusTextColor() {
		return globalStatusTextColor;
	}

	public void setGlobalStatusTextColor(String globalStatusTextColor) {
		this.globalStatusTextColor = globalStatusTextColor;
	}

	public String getGlobalServiceAlertText() {
		return globalServiceAlertText;
	}

	public void setGlobalServiceAlertText(String globalServiceAlertText) {
		this.globalServiceAlertText = globalServiceAlertText;
	}

	public String getGlobalServiceAlertTextColor() {
		return globalServiceAlertTextColor;
	}

	public void setGlobalServiceAlertTextColor(String globalServiceAlertTextColor) {
		this.globalServiceAlertTextColor = globalServiceAlertTextColor;
	}

	public String getDepartureDisplayStatus() {
		return departureDisplayStatus;
	}

	public void setDepartureDisplayStatus(String departureDisplayStatus) {
		this.departureDisplayStatus = departureDisplayStatus;
	}

	public String getDepartureDisplayStatusColor() {
		return departureDisplayStatusColor;
	}

	public void setDepartureDisplayStatusColor(String departureDisplayStatusColor) {
		this.departureDisplayStatusColor = departureDisplayStatusColor;
	}

	public String getDestinationDisplayStatus() {
		return destinationDisplayStatus;
	}

	public void setDestinationDisplayStatus(String destinationDisplayStatus) {
		this.destinationDisplayStatus = destinationDisplayStatus;
	}

	public String getDestinationDisplayStatusColor() {
		return destinationDisplayStatusColor;
	}

	public void setDestinationDisplayStatusColor(String destinationDisplayStatusColor) {
		this.destinationDisplayStatusColor = destinationDisplayStatusColor;
	}
}
