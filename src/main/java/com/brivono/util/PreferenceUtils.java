package com.brivono.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads user options from the default SharedPreferences.
 */
public class PreferenceUtils {

	public static boolean getPrefBoolean(Context context, String key, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
	}
}
