// Stand-in for the Baidu map SDK's SDKInitializer: keeps the application context, checks no key.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static Context context;

	public static void initialize(Context c) {
		context = c.getApplicationContext();
	}
}
