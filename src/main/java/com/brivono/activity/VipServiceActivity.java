/*
 * Shows four membership plans in a grid and sells them through the shop. onResume asks the shop
 * for each plan's price, and each answer updates that plan's label and the sales array. A tap
 * opens a confirmation dialog only once the plan is priced. Confirming places the order through
 * HardWareWacthBuyActivity.sendAliPayInfo with this activity's PayHandler. The user info is
 * restored from the preferences first if the application has lost it.
 */
package com.brivono.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.process.NetSearchHardWarePriceApp;
import com.brivono.process.ResponseSearchHardWarePriceApp;
import com.brivono.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 购买会员服务: four plans, priced by the shop (code B00VIP001), bought as the watch is (B00VIP002, then AliPay).
 */
public class VipServiceActivity extends Activity {
	/**
	 * Plan lengths in months. IMAGES, sales and the grid rows all share these indexes.
	 */
	private static final String[] PLANS = { "1", "3", "6", "12" };
	private static final int[] IMAGES = { R.drawable.vip_service_one_month,
			R.drawable.vip_service_three_month, R.drawable.vip_service_six_month,
			R.drawable.vip_service_twelve_month };
	private ImageView btnBack;
	private SimpleAdapter adapter;
	private ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
	// 各套餐的售价, null until the shop has answered
	private String[] sales = new String[PLANS.length];
	/**
	 * Receives the payment results that sendAliPayInfo reports for this activity.
	 */
	private Handler mHandler = new HardWareWacthBuyActivity.PayHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_menu_more_vip_service);
		LocationApplication locapplication = LocationApplication.getInstance();
		// The application-held login can be null after the process restarts, so the stored copy is
		// put back.
		if (locapplication.getResponseUserinfo() == null) {
			LoginResponseUserInfo userInfo = PreferenceUtil.getInstance(this).getUpModelInfo();
			locapplication.setResponseUserinfo(userInfo);
		}
		TextView txtTitle = (TextView) findViewById(R.id.id_activity_title_header_title_txt);
		btnBack = (ImageView) findViewById(R.id.id_activity_title_header_back);
		txtTitle.setText(R.string.menu_more_vip_service);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		for (int i = 0; i < PLANS.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", IMAGES[i]);
			// Starts without a price. The shop's answer later appends it to the same row.
			map.put("itemPrice", PLANS[i] + "个月会员");
			lstImageItem.add(map);
		}
		adapter = new SimpleAdapter(this, lstImageItem, R.layout.list_item_gridview_vip_row,
				new String[] { "itemImage", "itemPrice" },
				new int[] { R.id.gridview_vip_itemImage, R.id.gridview_vip_itemImage_price });
		GridView gridView = (GridView) findViewById(R.id.id_more_view_vip_gridView);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dlgBuyVip(position);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (int i = 0; i < PLANS.length; i++) {
			// Prices are fetched again on every resume, so they are current after returning from
			// payment.
			getVipPrice(i);
		}
	}

	@Override
	public void onBackPressed() {
		// Back behaves like the title bar's back button, which finishes the activity.
		btnBack.performClick();
	}

	// 请求套餐价格
	private void getVipPrice(final int i) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("code", "B00VIP001");
		map.put("plan", PLANS[i]);
		NetSearchHardWarePriceApp request = new NetSearchHardWarePriceApp(
				HardWareWacthBuyActivity.shopUrl(this, map), null,
				new Response.Listener<ResponseSearchHardWarePriceApp>() {
					@Override
					public void onResponse(ResponseSearchHardWarePriceApp res) {
						// The price goes into both sales and the row label, so a tap after this
						// point shows the same amount that will be charged.
						if ("1".equalsIgnoreCase(res.getStatus())) {
							sales[i] = res.getSale();
							lstImageItem.get(i).put("itemPrice", PLANS[i] + "个月会员 ¥" + sales[i]);
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(VipServiceActivity.this, res.getDescribe(), Toast.LENGTH_LONG).show();
							// Any other status shows the shop's message. Status -1 also closes the
							// page.
							if ("-1".equalsIgnoreCase(res.getStatus())) {
								finish();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(VipServiceActivity.this,
								"获取会员价格:" + getResources().getString(R.string.net_error),
								Toast.LENGTH_LONG).show();
					}
				});
		LocationApplication.getInstance().reqQueue.add(request);
	}

	// 确认购买后, 下单并用支付宝支付
	private void dlgBuyVip(final int i) {
		// A tap before the shop has priced this plan does nothing.
		if (sales[i] == null) {
			return;
		}
		final String body = PLANS[i] + "个月会员服务";
		new AlertDialog.Builder(this).setTitle(R.string.vip_buy_title_tip)
				.setMessage(body + "：¥" + sales[i])
				.setPositiveButton(R.string.vip_buy_title_zfb, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("code", "B00VIP002");
						map.put("plan", PLANS[i]);
						// The order repeats the plan, with code B00VIP002, and charges the price
						// last received for it.
						HardWareWacthBuyActivity.sendAliPayInfo(VipServiceActivity.this, mHandler, map,
								HardWareWacthBuyActivity.getOutTradeNo(), sales[i], "购买会员服务", body);
					}
				}).setNegativeButton("取消", null).show();
	}
}
