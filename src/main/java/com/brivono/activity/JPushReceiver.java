package com.brivono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

/**
 * 系统消息: a pushed message opens the main tabs, which keep it as a system message.
 */
public class JPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Intent main = new Intent(context, FragmentActivityMainTab.class);
			main.putExtra("sysmsg", intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
			main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(main);
		}
	}
}
