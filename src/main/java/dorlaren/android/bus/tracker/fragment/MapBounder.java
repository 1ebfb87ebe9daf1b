/*
 * Keeps the running minimum and maximum latitude and longitude of the points passed in and turns
 * them into south-west and north-east corners.
 */
package dorlaren.android.bus.tracker.fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Grows the smallest box that holds every point given, for fitting the camera to a trip.
 */
public class MapBounder {
	/**
	 * Start at opposite extremes so the first point sets all four edges: after (10, 20) alone the
	 * box is that single point.
	 */
	private double south = Double.MAX_VALUE;
	private double west = Double.MAX_VALUE;
	private double north = -Double.MAX_VALUE;
	private double east = -Double.MAX_VALUE;

	public void expandToInclude(LatLng point) {
		south = Math.min(south, point.latitude);
		north = Math.max(north, point.latitude);
		west = Math.min(west, point.longitude);
		east = Math.max(east, point.longitude);
	}

	/**
	 * Valid only after at least one point was given.
	 */
	public LatLngBounds getBounds() {
		return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
	}
}
