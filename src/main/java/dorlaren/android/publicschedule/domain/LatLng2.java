/*
 * Plain pair of doubles Jackson fills from the lat and lng keys, ignoring others; a missing key
 * leaves 0.0.
 */
package dorlaren.android.publicschedule.domain;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A point of a vehicle path as the server sends it.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class LatLng2 {

	private double lat;
	private double lng;

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
}
