/*
 * Turns a list of history path points into Baidu map overlay options. setHistoryPathList first
 * adds one polyline through every point to the graphic list, then one marker per point to the
 * overlay list. Both lists keep growing across calls until clearGraphicList empties them. The
 * getters hand back the same list objects, so callers read whatever has built up so far.
 */
package com.brivono.date;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.process.ResponseSearchHistoryPathApp.HistoryPathPoint;
import com.brivono.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MarkerHistoryPath {

	private Context mContext;
	/**
	 * Holds marker options; filled by addPoint and read through getOverlayList.
	 */
	private List<OverlayOptions> mOverlayItemList;// 标注对象列表
	/**
	 * Holds polyline options; filled by addLine and read through getGraphicList.
	 */
	private List<OverlayOptions> mGraphicList;
	private LocationApplication locapplication;

	public MarkerHistoryPath(Context context) {
		mContext = context;
		mGraphicList = new ArrayList<OverlayOptions>();
		mOverlayItemList = new ArrayList<OverlayOptions>();
	}

	public void clearGraphicList() {
		if (mGraphicList != null) {
			mGraphicList.clear();
		}
		if (mOverlayItemList != null) {
			mOverlayItemList.clear();
		}
	}

	public List<OverlayOptions> getGraphicList() {
		return mGraphicList;
	}

	public List<OverlayOptions> getOverlayList() {
		return mOverlayItemList;
	}

	public void setHistoryPathList(List<HistoryPathPoint> list, int imgindex) {
		addLine(list);
		addListPoint(list, imgindex);
	}

	public void addPoint(HistoryPathPoint info, String title, String snippet,
			int iconId) {
		OverlayOptions ovitem = null;
		// Coordinates arrive as strings; a non-numeric value makes Double.valueOf throw
		// NumberFormatException.
		double lat = Double.valueOf(info.getGpslat());
		double lon = Double.valueOf(info.getGpslng());
		BitmapDescriptor bdCur = null;
		// getRemain must be non-null here, because equalsIgnoreCase is called on it. A value of
		// "1" makes the marker a merged bitmap: the given icon is combined with the green-dot
		// background through Utils.mergeMidBitmap. Any other value uses the icon resource alone.
		if (info.getRemain().equalsIgnoreCase("1")) {
			Bitmap head = BitmapFactory.decodeResource(
					mContext.getResources(), iconId);
			Bitmap background = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.locmapgreendotline);
			Bitmap headBitmap = Utils.mergeMidBitmap(head, background);

			bdCur = BitmapDescriptorFactory.fromBitmap(headBitmap);
			// The marker title joins title and snippet with a newline, for example "起点" and the
			// point's time. zIndex 2 is the same for every marker from this class.
			ovitem = new MarkerOptions()
					.icon(bdCur)
					.position(new LatLng(lat, lon))
					.zIndex(2)
					.title(title + "\n" + snippet);
		} else {
			bdCur = BitmapDescriptorFactory.fromResource(iconId);// 生成标注的图像
			ovitem = new MarkerOptions()
					.icon(bdCur)
					.position(new LatLng(lat, lon))
					.zIndex(2)
					.title(title + "\n" + snippet);
		}

		mOverlayItemList.add(ovitem);// 添加到标注列表中
	}

	/**
	 * list must be non-null, since size() is called on it. With 0 points nothing is added, and
	 * with 1 point only the end marker. With 3 points, index 0 gets the start icon, index 2 the
	 * end icon, and index 1 the head tag icon.
	 */
	public void addListPoint(List<HistoryPathPoint> list, int imgindex) {
		locapplication = LocationApplication.getInstance();
		// Maps the caller's image index to a drawable id through LocationApplication. Only middle
		// points use it.
		int index = locapplication.getHeadImgMapTagIndex(imgindex);
		if (list.size() < 2) {
			if (list.size() > 0) {
				addPoint(list.get(0), "终点", list.get(0).getTime(),
						R.drawable.history_path_end);
			}
		} else {
			for (int i = 0; i < list.size(); i++) {
				HistoryPathPoint element = list.get(i);
				if (i == 0) {
					addPoint(element, "起点", element.getTime(),
							R.drawable.history_path_start);
				} else if (i == list.size() - 1) {
					addPoint(element, "终点", element.getTime(),
							R.drawable.history_path_end);
				} else {
					// A middle point flagged "1" shows its remain content as the snippet instead
					// of its time.
					if (element.getRemain().equalsIgnoreCase("1")) {
						addPoint(element, "停留时间", element.getRemainContent(),
								index);
					} else {
						addPoint(element, "中间点", element.getTime(), index);
					}
				}
			}
		}
	}

	public void addLine(List<HistoryPathPoint> list) {

		// A null list adds nothing. Points are added in list order, so the polyline follows the
		// order of the input.
		if (list != null) {
			List<LatLng> mLatLngPoint = new ArrayList<LatLng>();
			for (int i = 0; i < list.size(); i++) {
				HistoryPathPoint historyItem = list.get(i);
				mLatLngPoint.add(new LatLng(Double.valueOf(
						historyItem.getGpslat()).doubleValue(), Double.valueOf(
						historyItem.getGpslng()).doubleValue()));
			}
			// Width 10, colour in Android ARGB form: alpha AA over pure green, so the line is
			// semi-transparent green.
			OverlayOptions ooPolyline = new PolylineOptions().width(10)
					.color(0xAA00FF00).points(mLatLngPoint);
			mGraphicList.add(ooPolyline);

		}
	}
}
