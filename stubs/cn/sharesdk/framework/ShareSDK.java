// Stand-in for ShareSDK's ShareSDK: records start and stop, hands out the one platform the app asks for.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
	public static boolean started;
	private static WechatMoments wechatMoments;

	public static void initSDK(Context context) {
		started = true;
	}

	public static void stopSDK(Context context) {
		started = false;
	}

	public static Platform getPlatform(Context context, String name) {
		if (!WechatMoments.NAME.equals(name)) {
			return null;
		}
		if (wechatMoments == null) {
			wechatMoments = new WechatMoments();
		}
		return wechatMoments;
	}
}
