package com.brivono.util;

import java.security.SecureRandom;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class PhoneUtil {

	/**
	 * The device id when it can be had without asking; otherwise a 15-digit id made once and kept
	 * as PreferenceUtil's phone IMEI.
	 */
	public static String getImei(Context context) {
		try {
			if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String id = tm == null ? null : tm.getDeviceId();
				if (Utils.StringIsNotEmpty(id)) {
					return id;
				}
			}
		} catch (Exception e) {
			// no device id for this app
		}
		PreferenceUtil pre = PreferenceUtil.getInstance(context);
		String id = pre.getPhoneImei();
		if (Utils.StringIsEmpty(id)) {
			SecureRandom random = new SecureRandom();
			StringBuilder sb = new StringBuilder("35");
			while (sb.length() < 15) {
				sb.append(random.nextInt(10));
			}
			id = sb.toString();
			pre.setPhoneImei(id);
		}
		return id;
	}

	public static String getPhoneModel(Context context) {
		return Build.MODEL;
	}
}
