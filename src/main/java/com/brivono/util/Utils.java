/*
 * Static helpers for string emptiness checks, query-string building, phone-number matching,
 * haversine distance and bitmap compositing. Each of the four bitmap methods returns a new
 * ARGB_8888 bitmap sized to fit its inputs and only draws from them. The three merge methods
 * return the other argument when one is null.
 */
package com.brivono.util;

import java.util.Map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class Utils {

	public static boolean StringIsEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean StringIsNotEmpty(String str) {
		return !StringIsEmpty(str);
	}

	/**
	 * "?k1=v1&k2=v2", values as given: callers encode them themselves.
	 */
	public static String Map2String(Map<String, String> map) {
		StringBuilder sb = new StringBuilder("?");
		if (map != null) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				// sb starts as "?", so a length above 1 means a pair is already there. {a=1, b=2}
				// gives ?a=1&b=2 in the map's iteration order, and a null or empty map gives just
				// "?".
				if (sb.length() > 1) {
					sb.append('&');
				}
				sb.append(e.getKey()).append('=').append(e.getValue());
			}
		}
		return sb.toString();
	}

	public static boolean isPhone(String phone) {
		// Needs eleven digits, starting with 1 and then 3 to 9, matched against the whole string:
		// 13900000000 passes, while 12900000000 and +8613900000000 fail.
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	/**
	 * Great-circle distance in metres (haversine).
	 */
	public static double getLongDistance(double lng1, double lat1, double lng2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// 6371000 is the mean Earth radius in metres. Math.min(1.0, …) stops rounding from pushing
		// sqrt(a) past 1, where asin would return NaN for nearly antipodal points.
		return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}

	/**
	 * A new bitmap: the bubble, widened to the text if needed, with line1 above line2. bg is left
	 * untouched.
	 */
	public static Bitmap drawTextOnBitmap(Context context, Bitmap bg, String line1, String line2) {
		float density = context.getResources().getDisplayMetrics().density;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(0x33, 0x33, 0x33));
		paint.setTextSize(12 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		String t1 = line1 == null ? "" : line1;
		String t2 = line2 == null ? "" : line2;
		int pad = (int) (8 * density);
		// Rounds font spacing to the nearest pixel, so 16.6 becomes 17.
		int lineH = (int) (paint.getFontSpacing() + 0.5f);
		int textW = (int) Math.max(paint.measureText(t1), paint.measureText(t2));
		int w = Math.max(bg == null ? 0 : bg.getWidth(), textW + 2 * pad);
		// the bottom quarter is left for the bubble's tail
		int h = Math.max(bg == null ? 0 : bg.getHeight(), (2 * lineH + 2 * pad) * 4 / 3);
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		if (bg != null) {
			// The bubble is stretched to w by h, so long text widens the bubble instead of running
			// past its edges.
			canvas.drawBitmap(bg, null, new Rect(0, 0, w, h), null);
		}
		// Centres the two-line block in the top three quarters. For example, h=80 and lineH=17
		// give top=(60-34)/2=13, putting the baselines at 30 and 47 minus the descent.
		float top = (h * 3 / 4 - 2 * lineH) / 2f;
		canvas.drawText(t1, w / 2f, top + lineH - paint.descent(), paint);
		canvas.drawText(t2, w / 2f, top + 2 * lineH - paint.descent(), paint);
		return out;
	}

	/**
	 * left and right side by side, both centred vertically.
	 */
	public static Bitmap mergeBitmap(Bitmap left, Bitmap right) {
		if (left == null || right == null) {
			// With one null input the other is returned as-is, not copied; with both null the
			// result is null.
			return left == null ? right : left;
		}
		int h = Math.max(left.getHeight(), right.getHeight());
		Bitmap out = Bitmap.createBitmap(left.getWidth() + right.getWidth(), h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		// (h - height) / 2 centres the shorter bitmap: heights 40 and 60 put the 40-pixel one at
		// y=10.
		canvas.drawBitmap(left, 0, (h - left.getHeight()) / 2f, null);
		canvas.drawBitmap(right, left.getWidth(), (h - right.getHeight()) / 2f, null);
		return out;
	}

	/**
	 * top above bottom, both centred horizontally.
	 */
	public static Bitmap upDownMergeBitmap(Bitmap top, Bitmap bottom) {
		if (top == null || bottom == null) {
			return top == null ? bottom : top;
		}
		int w = Math.max(top.getWidth(), bottom.getWidth());
		Bitmap out = Bitmap.createBitmap(w, top.getHeight() + bottom.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(top, (w - top.getWidth()) / 2f, 0, null);
		canvas.drawBitmap(bottom, (w - bottom.getWidth()) / 2f, top.getHeight(), null);
		return out;
	}

	/**
	 * head centred on background, in a bitmap large enough for both.
	 */
	public static Bitmap mergeMidBitmap(Bitmap head, Bitmap background) {
		if (head == null || background == null) {
			return head == null ? background : head;
		}
		int w = Math.max(head.getWidth(), background.getWidth());
		int h = Math.max(head.getHeight(), background.getHeight());
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(background, (w - background.getWidth()) / 2f, (h - background.getHeight()) / 2f, null);
		canvas.drawBitmap(head, (w - head.getWidth()) / 2f, (h - head.getHeight()) / 2f, null);
		return out;
	}
}
