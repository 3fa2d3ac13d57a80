/*
 * Builds one Baidu map marker for each monitored user that has coordinates. setMonitorUserList
 * first clears the markers from the previous call. Each icon is composed from three bitmaps: a
 * popup background with the user's name, accuracy and last GPS time drawn on it, a weather icon
 * for the user's city merged beside that, and the user's head tag image stacked below the result.
 * Markers are read back through getOverlayItemList.
 */
package com.brivono.date;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.process.ResponseMonitorUserApp.MonitorUser;
import com.brivono.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MarkerPoint {

	private Context mContext;
	private LayoutInflater layoutInflater;
	private List<OverlayOptions> mOverlayItemList;// 标注对象列表
	/**
	 * Holds the last list passed to setMonitorUserList itself, not a copy.
	 */
	private List<MonitorUser> mMonitorUserList;// 监控用户对象列表
	private LocationApplication locapplication;

	public MarkerPoint(Context context) {
		mContext = context;
		mOverlayItemList = new ArrayList<OverlayOptions>();
		layoutInflater = LayoutInflater.from(mContext);
	}

	public List<OverlayOptions> getOverlayItemList() {
		return mOverlayItemList;
	}

	public void clearOverlayItemList() {
		if (mOverlayItemList != null) {
			mOverlayItemList.clear();
		}
	}

	public void setMonitorUserList(List<MonitorUser> list) {
		BitmapDescriptor bdCur = null;
		// Clearing first means each call replaces the markers; a null list leaves none.
		clearOverlayItemList();
		if (list != null) {
			mMonitorUserList = list;
			locapplication = LocationApplication.getInstance();
			// Decoded once and reused as the text background for every user in the loop.
			Bitmap locationMark = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.popup_marker);
			for (int i = 0; i < mMonitorUserList.size(); i++) {
				MonitorUser monitorUser = mMonitorUserList.get(i);
				// Users missing either coordinate are skipped. They still use up their loop index,
				// so zIndex values can have gaps.
				if ((Utils.StringIsNotEmpty(monitorUser.getGpslng()))
						&& (Utils.StringIsNotEmpty(monitorUser.getGpslat()))) {
					double longitude = Double.valueOf(monitorUser.getGpslng());// 经度
					double latitude = Double.valueOf(monitorUser.getGpslat());// 纬度
					LatLng llPos = new LatLng(latitude, longitude);

					String accuracy = monitorUser.getAccuracy();
					StringBuffer sb = new StringBuffer();
					sb.append(monitorUser.getNikename());
					// Accuracy text is appended only when present. It is filled into the
					// map_last_location_accuracy format string after a space.
					if (Utils.StringIsNotEmpty(accuracy)) {
						sb.append(" ");
						sb.append(String.format(mContext.getResources()
								.getString(R.string.map_last_location_accuracy),
								accuracy));
					}

					Bitmap textBitmap = Utils.drawTextOnBitmap(mContext,
							locationMark, sb.toString(),
							monitorUser.getEndgpstime());

					String indexString = monitorUser.getHeadImg();
					int index = 0;
					// An empty head image string falls back to index 0. A non-numeric string makes
					// Integer.valueOf throw NumberFormatException.
					if (Utils.StringIsNotEmpty(indexString)) {
						index = Integer.valueOf(indexString);
					}
					int resHead = locapplication.getHeadImgMapTagIndex(index);
					Bitmap dnBitmap = BitmapFactory.decodeResource(
							mContext.getResources(), resHead);

					String cityString = monitorUser.getCityId();
					// Weather state is looked up by city id through LocationApplication and then
					// mapped to a drawable id.
					String weaState = locapplication.readWeaterInfo(cityString);

					int indexwea = locapplication
							.getWeatherImgNameFromString(weaState);
					Bitmap firstBitmap = BitmapFactory.decodeResource(
							mContext.getResources(), indexwea); // 左边图片资源引用

					Bitmap weaBitmap = Utils.mergeBitmap(firstBitmap,
							textBitmap);

					bdCur = BitmapDescriptorFactory.fromBitmap(Utils
							.upDownMergeBitmap(weaBitmap, dnBitmap));// 生成标注的图像
					// zIndex follows the user's position in the list, so later users draw above
					// earlier ones.
					OverlayOptions ovitem = new MarkerOptions().position(llPos)
							.zIndex(i).icon(bdCur).draggable(false);

					mOverlayItemList.add(ovitem);// 添加到标注列表中
				}
			}
		}
	}
}
