/*
 * Grows a latitude/longitude bounding box one point at a time through including(), which returns
 * this so calls can be chained. Latitude widens by min and max. Longitude can wrap across the 180°
 * meridian, so it is stored as a west edge and an east edge rather than a simple min and max. The
 * corner and centre getters read the current edges.
 */
package com.brivono.date;

import com.baidu.mapapi.model.LatLng;

public class SouthWestAndNortEastGeoPoint {

	/**
	 * Infinite start values make the first including() take that point's latitude for both edges.
	 */
	private double swLat = Double.POSITIVE_INFINITY;
	private double neLat = Double.NEGATIVE_INFINITY;
	private double swLng = Double.NaN;
	private double neLng = Double.NaN;

	public LatLng getSouthWestGeoPoint() {
		return new LatLng(swLat, swLng);
	}

	public LatLng getNorthEastGeoPoint() {
		return new LatLng(neLat, neLng);
	}

	public LatLng getSWAndNECenterPoint() {

		double centerLat = (neLat + swLat) / 2;

		double tempLng = (neLng - swLng + 360) % 360;
		double centerLng = neLng - tempLng / 2;

		// Centre latitude is the mean of the two edges. Centre longitude steps half the span back
		// from the east edge. With sw 170 and ne -170, the span is 20 and the centre is -180. Both
		// results then get 0.5 added.
		return new LatLng(centerLat + 0.5, centerLng + 0.5);
	}

	/**
	 * NaN until the first including(), so the corners and centre are meaningless before then.
	 */
	public boolean isValidGeoPoint() {
		return !Double.isNaN(neLng);
	}

	public SouthWestAndNortEastGeoPoint() {

		swLat = Double.POSITIVE_INFINITY;
		neLat = Double.NEGATIVE_INFINITY;
		swLng = Double.NaN;
		neLng = Double.NaN;
	}

	public SouthWestAndNortEastGeoPoint including(final LatLng p) {
		swLat = Math.min(this.swLat, p.latitude);
		neLat = Math.max(this.neLat, p.latitude);

		final double lng = p.longitude;

		if (Double.isNaN(neLng)) {
			swLng = lng;
			neLng = lng;
		} else {
			// An outside point moves whichever edge is closer. With a box from 10 to 20 and a
			// point at 30, the gap west of 10 is 340 and the gap east of 20 is 10, so neLng
			// becomes 30.
			if (!hasInner(lng)) {
				if (clockGap(swLng, lng) < antclockGap(neLng, lng)) {
					swLng = lng;
				} else {
					neLng = lng;
				}
			}
		}

		return this;
	}

	// Degrees from "to" eastward to "from", in [0, 360).
	private double clockGap(double from, double to) {
		return (from - to + 360) % 360;
	}

	// Degrees from "from" eastward to "to", in [0, 360).
	private double antclockGap(double from, double to) {
		return (to - from + 360) % 360;
	}

	private boolean hasInner(final double lng) {
		// When sw is greater than ne, the box wraps: it covers sw up to 180 and -180 up to ne.
		if (swLng <= neLng) {
			return swLng <= lng && lng <= neLng;
		} else {
			return swLng <= lng || lng <= neLng;
		}
	}
}
