// Stand-in for Google Play services' CameraUpdateFactory. A bounds update centres the camera on the
// box and takes the largest zoom at which the box fits the given size less the padding (256 px
// Web Mercator tiles at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		double north = mercatorY(bounds.northeast.latitude);
		double south = mercatorY(bounds.southwest.latitude);
		LatLng center = new LatLng(Math.toDegrees(Math.atan(Math.sinh((north + south) / 2))),
				(bounds.southwest.longitude + bounds.northeast.longitude) / 2);
		double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
		double latFraction = (north - south) / (2 * Math.PI);
		double zoom = Math.min(zoomToFit(width - 2 * padding, lngFraction), zoomToFit(height - 2 * padding, latFraction));
		return new CameraUpdate(new CameraPosition(center, (float) Math.min(zoom, 21), 0));
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(new CameraPosition(latLng, zoom, 0));
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(position);
	}

	private static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return Math.log((1 + sin) / (1 - sin)) / 2;
	}

	private static double zoomToFit(int pixels, double worldFraction) {
		return worldFraction <= 0 ? 21 : Math.log(pixels / 256.0 / worldFraction) / Math.log(2);
	}
}
