// Stand-in for the Baidu map SDK's Marker: a marker on the map, made by the map from MarkerOptions.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker {
	private final MarkerOptions options;

	Marker(MarkerOptions options) {
		this.options = options;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public int getZIndex() {
		return options.getZIndex();
	}

	public BitmapDescriptor getIcon() {
		return options.getIcon();
	}
}
