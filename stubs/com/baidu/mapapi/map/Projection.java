// Stand-in for the Baidu map SDK's Projection: a flat degrees-to-pixels mapping around the map's centre.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {
	private final MapStatus status;
	private final int width, height;

	Projection(MapStatus status, int width, int height) {
		this.status = status;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng p) {
		double pxPerDegree = 256 * Math.pow(2, status.zoom) / 360;
		return new Point((int) Math.round(width / 2.0 + (p.longitude - status.target.longitude) * pxPerDegree),
				(int) Math.round(height / 2.0 - (p.latitude - status.target.latitude) * pxPerDegree));
	}
}
