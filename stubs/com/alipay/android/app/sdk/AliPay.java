// Stand-in for the Alipay SDK's AliPay: no payment is made; pay() answers "cancelled" unless a test has called answerPaid(true).
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {
	private static volatile boolean paid;
	public static volatile String lastOrder;

	public AliPay(Activity activity, Handler handler) {
	}

	public static void answerPaid(boolean answer) {
		paid = answer;
	}

	public String pay(String orderInfo) {
		lastOrder = orderInfo;
		if (paid) {
			return "resultStatus={9000};memo={操作成功};result={}";
		}
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
