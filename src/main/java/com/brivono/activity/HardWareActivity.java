/*
 * Shows the price of one hardware item and opens the purchase screen from either of two buy
 * buttons. onResume requests the price from a path derived from the stored server address, and the
 * response fills two parallel sets of price views, one in the inline buy layout and one in the
 * layout that replaces it after scrolling. A touch listener on the scroll view polls the scroll
 * offset after each finger lift and swaps the two layouts around a 150-pixel threshold. buy passes
 * on the sale value from the latest successful response.
 */
package com.brivono.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.brivono.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class HardWareActivity extends Activity {
	private static final String TAG = "HardWareWacthBuyActivity";
	private TextView txtTitle;
	private ImageView btnBack;
	private Button btnBuy;
	private Button btnHideBuy;
	private LocationApplication locapplication;
	private Dialog popDia;
	private TextView tvFirstSale;
	private TextView tvSale;
	private TextView tvRate;
	private TextView tvFirstPrice;

	private TextView tvHideRate;
	private TextView tvHideFirstSale;
	private TextView tvHideSale;
	private TextView tvHideFirstPrice;

	/**
	 * Filled by the price response; sale stays null until the first successful response, and buy
	 * forwards it as it is.
	 */
	private String price;
	private String sale;
	private String rate;

	private RelativeLayout btnBuyHideLayout;
	private RelativeLayout btnBuyLayout;

	private ScrollView scrollView;
	/**
	 * Last scroll offset seen by the polling handler; the handler keeps re-posting only while the
	 * current offset differs from this value.
	 */
	private int lastY = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_menu_more_hardware);
		locapplication = LocationApplication.getInstance();

		// User info can be missing from the application singleton, so it is reloaded from
		// preferences; onResume later reads its user id.
		if (locapplication.getResponseUserinfo() == null) {
			LoginResponseUserInfo responseUserInfo = PreferenceUtil
					.getInstance(this).getUpModelInfo();
			locapplication.setResponseUserinfo(responseUserInfo);
		}

		txtTitle = (TextView) findViewById(R.id.id_activity_title_header_title_txt);
		btnBack = (ImageView) findViewById(R.id.id_activity_title_header_back);
		txtTitle.setText(R.string.menu_more_hardware);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// btnHideBuy and the non-hide price views are the activity-wide first matches for their
		// ids, while btnBuy and the tvHide views are looked up inside btnBuyLayout.
		btnBuyHideLayout = (RelativeLayout) findViewById(R.id.id_more_view_hard_buy_btn_hide);
		btnBuyLayout = (RelativeLayout) findViewById(R.id.id_more_view_hard_buy_btn);
		btnHideBuy = (Button) findViewById(R.id.id_hard_watch_buy_btn);
		btnBuy = (Button) btnBuyLayout.findViewById(R.id.id_hard_watch_buy_btn);
		
		tvFirstSale = (TextView) findViewById(R.id.id_hard_watch_price_first_del);
		tvSale = (TextView) findViewById(R.id.id_hard_watch_price);
		tvRate = (TextView) findViewById(R.id.id_hard_watch_price_sale);
		tvFirstPrice = (TextView) findViewById(R.id.id_hard_watch_price_first_text);
		
		tvHideFirstSale=(TextView) btnBuyLayout.findViewById(R.id.id_hard_watch_price_first_del);
		tvHideSale=(TextView) btnBuyLayout.findViewById(R.id.id_hard_watch_price);
		tvHideRate=(TextView) btnBuyLayout.findViewById(R.id.id_hard_watch_price_sale);
		tvHideFirstPrice=(TextView) btnBuyLayout.findViewById(R.id.id_hard_watch_price_first_text);
		
		scrollView = (ScrollView) findViewById(R.id.id_hard_watch_buy_scrollview);
		// Strike-through marks the original price in both copies.
		tvFirstSale.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 划线
		tvHideFirstSale.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); 
		scrollView.setOnTouchListener(new View.OnTouchListener() {

			// what code the handler uses to recognise its own polling messages.
			private int touchEventId = -9983761;
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					View scroller = (View) msg.obj;
					if (msg.what == touchEventId) {
						// A fling keeps changing the offset after release, so the message is
						// re-posted 1 ms later with the same view until two reads match. E.g.
						// lastY 120, then reads of 160 and 160: the layouts swap at 160 and
						// polling stops. An offset of exactly 150 matches neither test and leaves
						// visibility unchanged.
						if (lastY != scroller.getScrollY()) {
							this.sendMessageDelayed(
									this.obtainMessage(touchEventId, scroller),
									1);
							lastY = scroller.getScrollY();
							if (lastY > 150) {
								btnBuyHideLayout.setVisibility(View.VISIBLE);
								btnBuyLayout.setVisibility(View.GONE);
							}
							if (lastY < 150) {
								btnBuyHideLayout.setVisibility(View.GONE);
								btnBuyLayout.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			};

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int eventAction = event.getAction();
				switch (eventAction) {

				// Only finger release starts polling, 5 ms later; returning false leaves the
				// scrolling itself to the ScrollView.
				case MotionEvent.ACTION_UP:
					handler.sendMessageDelayed(
							handler.obtainMessage(touchEventId, v), 5);
					break;
				}
				return false;
			}

		});
		
		
		
		btnBuy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				buy(view);
			}
		});
		
		btnHideBuy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				buy(view);
			}
		});
	}
	
	@Override
	protected void onResume() {

		// Fetched on every resume, so coming back from the purchase screen reloads the price; user
		// info must already be present here.
		getWatchPrice(locapplication.getResponseUserinfo().getUserid());
		Log.i("hardware", "onresume");
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back goes through the back button's listener, which calls finish.
		btnBack.performClick();
	}

	/**
	 * Both buy buttons route here, and the purchase activity receives sale under the "sale" key.
	 */
	public void buy(View v) {
		Intent intent=new Intent();
    	intent.setClass(this, HardWareWacthBuyActivity.class);
    	intent.putExtra("sale", sale);
    	startActivity(intent);

	}

	/**
	 * Shows the purchase popup anchored at the bottom centre of the window holding v, full width
	 * and content height, on a white background.
	 */
	private void dlgWatchBuy(View v) {
		View root = this.getLayoutInflater().inflate(
				R.layout.pop_view_more_hardware_buy, null);
		PopupWindow popupWindow = new PopupWindow(root,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		ColorDrawable dw = new ColorDrawable(Color.WHITE);
		BitmapDrawable bg = new BitmapDrawable();
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	// 购买年会员提示框
	private void dlgBuyMember() {
		Dialog popDia = new Dialog(this);
		popDia.setContentView(R.layout.popup_dialog_one_button);
		popDia.setTitle("提示");

		Window dialogWindow = popDia.getWindow();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
		WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
		// E.g. a display 1080 pixels wide gives a dialog 972 pixels wide; alpha 0.7 applies to the
		// whole dialog window, and since it is not cancelable only the OK button closes it.
		lp.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9
		lp.alpha = 0.7f; // 设置本身透明度
		dialogWindow.setAttributes(lp);
		popDia.setCancelable(false);
		popDia.show();

		TextView tv = (TextView) dialogWindow.findViewById(R.id.dialog_title);
		tv.setText("亲,2014.03.25~2014.08.01期间，购买“爱家定位”1年会员服务，立可享受9折促销价！");

		Button btOk = (Button) dialogWindow
				.findViewById(R.id.id_hint_msg_btn);
		btOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popDia.dismiss();
			}
		});
	}

	// 请求终端价格
	private void getWatchPrice(String userid) {
		// Same fallback as elsewhere: cached values first, then preferences, and the found value
		// is written back to the application.
		String severIP = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();

		if (Utils.StringIsEmpty(severIP)) {
			severIP = PreferenceUtil.getInstance(this).getServerIP();
			locapplication.setSeverIP(severIP); // 设置服务器IP地址
		}
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei); // 设置手机IMEI号码信息
		}

		// The item code is fixed, so every request asks for the same item.
		String watchCode = "B00TBD001";

		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("imei", imei);
		map.put("code", watchCode);
		StringBuffer buffer = new StringBuffer();
		// Cuts the server address at its last "/", e.g. "a/b/c" becomes "a/b", before the purchase
		// path is appended; an address without "/" gives index -1 and substring throws
		// StringIndexOutOfBoundsException.
		String baseUrl = severIP.substring(0, severIP.lastIndexOf("/"));

		buffer.append(baseUrl + "/alipay/appBuyTermInfo.action");
		buffer.append(Utils.Map2String(map));
		severIP = buffer.toString();
		NetSearchHardWarePriceApp request = new NetSearchHardWarePriceApp(
				severIP,
				null,
				new Response.Listener<ResponseSearchHardWarePriceApp>() {

					@Override
					public void onResponse(
							ResponseSearchHardWarePriceApp response) {

						if ("1".equalsIgnoreCase(response.getStatus())) {
							price = response.getPrice();
							sale = response.getSale();
							rate = response.getRate();
							// Rate "10.0" means no discount: the struck-through price, rate and
							// price label are hidden in both copies and only sale is shown.
							if (rate.equalsIgnoreCase("10.0")) {
								tvFirstSale.setVisibility(View.GONE);
								tvHideFirstSale.setVisibility(View.GONE);
								tvRate.setVisibility(View.GONE);
								tvHideRate.setVisibility(View.GONE);
								tvFirstPrice.setVisibility(View.GONE);
								tvHideFirstPrice.setVisibility(View.GONE);
								tvSale.setText(sale);
								tvHideSale.setText(sale);
							} else {
								// A rate ending in "0" keeps only its first character, so "8.0"
								// becomes "8折"; otherwise the suffix is appended, so "8.5" becomes
								// "8.5折".
								if(rate.substring(rate.length()-1).equalsIgnoreCase("0")){
									 rate=rate.substring(0,1)+"折";
								}else{
									 rate+="折";
								}
								
								tvFirstSale.setText(price);
								tvSale.setText(sale);
								tvRate.setText(rate);
								tvHideFirstSale.setText(price);
								tvHideSale.setText(sale);
								tvHideRate.setText(rate);
							}
						} else if ("-1".equalsIgnoreCase(response
								.getStatus())) {
							// Status "-1" shows the server's description and closes the screen;
							// any other non-success status only shows the description.
							Toast.makeText(HardWareActivity.this,
									response.getDescribe(),
									Toast.LENGTH_LONG).show();
							finish();
						}

						else {
							Toast.makeText(HardWareActivity.this,
									response.getDescribe(),
									Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network failure only shows a toast; the price views keep whatever an
						// earlier response put there.
						Toast.makeText(
								HardWareActivity.this,
								"获取终端价格:"
										+ getResources().getString(
												R.string.net_error),
								Toast.LENGTH_LONG).show();
					}
				});
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
	}

}
