package com.brivono.date;

import android.content.Context;
import android.location.Location;

import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.DotOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * One fence (rail): a centre and a radius in metres, with the ids the server keeps for it. getCircleList
 * builds the options to draw it: a dot at the centre, and the circle once a radius is set.
 */
public class MarkerRail {

	private Context mContext;
	private String id;
	private String type;
	private String nikename;
	private LatLng center;
	private int circleRadio;

	public MarkerRail(Context context) {
		mContext = context;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNikename() {
		return nikename;
	}

	public void setNikename(String nikename) {
		this.nikename = nikename;
	}

	public LatLng getCenter() {
		return center;
	}

	public void setCircleCenter(LatLng center) {
		this.center = center;
	}

	public int getCircleRadio() {
		return circleRadio;
	}

	public void setCircleRadio(int metres) {
		circleRadio = metres;
	}

	// The radius is the distance in metres from the centre to the given edge point.
	public void setCircleRadio(LatLng edgePoint) {
		float[] result = new float[1];
		Location.distanceBetween(center.latitude, center.longitude, edgePoint.latitude, edgePoint.longitude, result);
		circleRadio = Math.round(result[0]);
	}

	public List<OverlayOptions> getCircleList() {
		List<OverlayOptions> list = new ArrayList<OverlayOptions>();
		if (center != null) {
			if (circleRadio > 0) {
				// Keep-in fences (type "3") are green, others red, both half transparent.
				list.add(new CircleOptions().center(center).radius(circleRadio)
						.fillColor("3".equals(type) ? 0x5500AA00 : 0x55CC0000));
			}
			list.add(new DotOptions().center(center));
		}
		return list;
	}
}
