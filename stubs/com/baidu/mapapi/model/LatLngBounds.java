// Stand-in for the Baidu map SDK's LatLngBounds: the box around the included points (both corners null when empty).
package com.baidu.mapapi.model;

public class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public LatLng getCenter() {
		if (southwest == null) {
			return null;
		}
		return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
	}

	public static class Builder {
		private double s = Double.MAX_VALUE, w = Double.MAX_VALUE, n = -Double.MAX_VALUE, e = -Double.MAX_VALUE;

		public Builder include(LatLng p) {
			s = Math.min(s, p.latitude);
			n = Math.max(n, p.latitude);
			w = Math.min(w, p.longitude);
			e = Math.max(e, p.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (s > n) {
				return new LatLngBounds(null, null);
			}
			return new LatLngBounds(new LatLng(s, w), new LatLng(n, e));
		}
	}
}
