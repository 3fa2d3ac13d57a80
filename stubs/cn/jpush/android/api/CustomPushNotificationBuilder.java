// Stand-in for JPush's CustomPushNotificationBuilder: keeps the notification layout and ids it is given.
package cn.jpush.android.api;

import android.content.Context;

public class CustomPushNotificationBuilder {
	public final int layout, icon, titleId, textId;
	public int statusBarDrawable;
	public int layoutIconDrawable;

	public CustomPushNotificationBuilder(Context context, int layout, int icon, int titleId, int textId) {
		this.layout = layout;
		this.icon = icon;
		this.titleId = titleId;
		this.textId = textId;
	}
}
