// Stand-in for the Baidu map SDK's BaiduMap: keeps what the app adds and lets the host tap markers and long-press points.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	private final MapView view;
	private final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	private final List<Marker> markers = new ArrayList<Marker>();
	private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12);
	private InfoWindow infoWindow;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private OnMarkerClickListener markerClickListener;
	private OnMapLongClickListener mapLongClickListener;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	BaiduMap(MapView view) {
		this.view = view;
	}

	/**
	 * Returns nothing, unlike Baidu's addOverlay, which returns the Overlay it adds.
	 */
	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
		if (options instanceof MarkerOptions) {
			markers.add(new Marker((MarkerOptions) options));
		}
	}

	public void clear() {
		overlays.clear();
		markers.clear();
		infoWindow = null;
	}

	/**
	 * The new status takes effect at once with no animation, unlike Baidu; bounds built from no
	 * points leave the status as it was.
	 */
	public void animateMapStatus(MapStatusUpdate u) {
		if (u.status != null) {
			status = u.status;
		} else if (u.bounds.southwest != null) {
			float zoom = status.zoom;
			double dLat = u.bounds.northeast.latitude - u.bounds.southwest.latitude;
			double dLng = u.bounds.northeast.longitude - u.bounds.southwest.longitude;
			if (view.getWidth() > 0 && view.getHeight() > 0 && (dLat > 0 || dLng > 0)) {
				double pxPerDegree = Math.min(view.getWidth() / Math.max(dLng, 1e-6), view.getHeight() / Math.max(dLat, 1e-6));
				zoom = (float) Math.max(3, Math.min(21, Math.log(pxPerDegree * 360 / 256) / Math.log(2)));
			}
			status = new MapStatus(u.bounds.getCenter(), zoom);
		}
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public Projection getProjection() {
		return new Projection(status, view.getWidth(), view.getHeight());
	}

	public void setOnMarkerClickListener(OnMarkerClickListener l) {
		markerClickListener = l;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener l) {
		mapLongClickListener = l;
	}

	public void showInfoWindow(InfoWindow w) {
		infoWindow = w;
	}

	public InfoWindow getInfoWindow() {
		return infoWindow;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public MyLocationData getLocationData() {
		return myLocationData;
	}

	public List<OverlayOptions> getOverlays() {
		return new ArrayList<OverlayOptions>(overlays);
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public boolean performMarkerClick(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	public void performMapLongClick(LatLng point) {
		if (mapLongClickListener != null) {
			mapLongClickListener.onMapLongClick(point);
		}
	}
}
