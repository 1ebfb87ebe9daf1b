// Stand-in for Google Play services' Marker: a marker kept by the GoogleMap stand-in.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {
	private final GoogleMap map;
	private final MarkerOptions options;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public void setPosition(LatLng position) {
		options.position = position;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public void setTitle(String title) {
		options.title = title;
	}

	public String getTitle() {
		return options.title;
	}

	public void setVisible(boolean visible) {
		options.visible = visible;
	}

	public boolean isVisible() {
		return options.visible;
	}

	public void setRotation(float rotation) {
		options.rotation = rotation;
	}

	public float getRotation() {
		return options.rotation;
	}

	public void remove() {
		map.getMarkers().remove(this);
	}
}
