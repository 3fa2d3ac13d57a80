// Stand-in for the Baidu map SDK's DotOptions: a dot at a point.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class DotOptions extends OverlayOptions {
	private LatLng center;

	public DotOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public LatLng getCenter() {
		return center;
	}
}
