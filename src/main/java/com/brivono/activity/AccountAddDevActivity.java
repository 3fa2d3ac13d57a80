/*
 * Lets a logged-in user register a new device under their account: it loads the user's
 * sub-accounts into a checkbox list, collects serial number, SIM number, nickname and a chosen
 * head image, and sends them to the server. onCreate checks for login info, then getChildUser
 * fetches the sub-accounts over the application's Volley queue. Its listener fills
 * accountDevaccountList and posts a message to mHandler, which refreshes the list, sizes it to fit
 * every row and enables the add button. The add button's listener reads the checked rows by
 * position, disables the button and calls addDevaccount, whose listeners enable it again. Every
 * request carries TAG, so leaving the screen cancels what is still pending.
 */
package com.brivono.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.adapter.LocShareSubaccountListViewAdapter;
import com.brivono.date.LocShareInfo;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.process.NetCommonResponse;
import com.brivono.process.NetSearchChildUserApp;
import com.brivono.process.ResponseCommon;
import com.brivono.process.ResponseSearchChildUserApp;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountAddDevActivity extends Activity 
{
	/**
	 * Used for logging and as the tag on every Volley request here, so cancelAll(TAG) drops only
	 * this screen's requests.
	 */
	private static final String TAG = "AccountAddDevActivity";
	
	/**
	 * What codes posted to mHandler after the sub-account request; the success code is also sent
	 * for non-error server statuses other than "1".
	 */
	private static final int REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL = 5; 
	private static final int REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_FAILED = 6; 
	
	private LocationApplication locapplication;
	
	private ImageView btnBack;
	private TextView txtTitle;
	private ImageView headImg;
	private Dialog popHeadImgDia;
	/**
	 * Number of head images in the picker grid; onCreate replaces this default with the
	 * application's headImgNum.
	 */
	private int gvNum = 19;
	/**
	 * Index of the chosen head image, sent as the "head" parameter; stays 0 unless a grid cell is
	 * picked.
	 */
	private int curHeadImg = 0;
	
	private Button btnAddDevaccount;							//添加按钮
	/**
	 * Device type sent as "type"; SpinnerSelectedListener sets it to spinner position plus one,
	 * and it is 0 until then.
	 */
	private int devType;
	private EditText editSN;
	private EditText editSIM;
	private EditText editNikename;
	
	private LocShareSubaccountListViewAdapter accountDevaccountAdapter;
	/**
	 * Rows in display order, the logged-in user first and then the sub-accounts; addDevBtn pairs
	 * checkbox i with entry i of this list.
	 */
	private List<LocShareInfo> accountDevaccountList;									//显示设置定位账号列表对象
	private ListView locShareListView;										//定位共享ListView对象  
	private ProgressBar locationShareProgressBar;								//获取定位共享用户信息列表数据加载进度条 
	private TextView devaccountEmptyListTextView;
	private GridView gvHeadImg;
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);  
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏  
		setContentView(R.layout.activity_account_add_devaccount);  
		
		locapplication = LocationApplication.getInstance();
		gvNum = locapplication.headImgNum;
		
		btnBack = (ImageView)findViewById(R.id.id_activity_title_header_back);
		txtTitle = (TextView)findViewById(R.id.id_activity_title_header_title_txt);
		headImg = (ImageView)findViewById(R.id.id_add_sub_dev_info_headimg);
		btnAddDevaccount = (Button)findViewById(R.id.id_account_add_devaccount_modify_ok);
		editNikename = (EditText)findViewById(R.id.id_account_add_devaccount_nikename);
		editSN = (EditText)findViewById(R.id.id_account_add_dev_sn_content);
		editSIM = (EditText)findViewById(R.id.id_account_add_dev_sim_conten);
		locShareListView = (ListView)findViewById(R.id.id_account_add_devaccount_location_share_listview);											//定位功能定位共享列表
		locationShareProgressBar = (ProgressBar)findViewById(R.id.id_account_add_devbaccount_location_share_listview_progressbar);			//定位共享数据加载进度条
		
		
		txtTitle.setText(R.string.account_add_dev_account);
		
		btnBack.setOnClickListener(new ImageView.OnClickListener() 
		{
			public void onClick(View v) {
				// Cancelling by tag before finishing means replies still in flight are not
				// delivered, so no toast or view update runs for a closed screen.
				locapplication.reqQueue.cancelAll(TAG);
				AccountAddDevActivity.this.finish();
			}});
		
		headImg.setOnClickListener(new ImageView.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				dlgselectHeadImg();
			}});
		
		btnAddDevaccount.setOnClickListener(addDevBtn);										//添加按钮
		// The button stays disabled until the sub-account list has loaded successfully, so the
		// checkbox rows exist when its listener reads them.
		btnAddDevaccount.setClickable(false);
		
		accountDevaccountList = new ArrayList<LocShareInfo>();												//显示设置定位账号列表对象
		// The adapter holds this same list object, so filling it in place and then calling
		// notifyDataSetChanged updates the view.
		accountDevaccountAdapter = new LocShareSubaccountListViewAdapter(this, accountDevaccountList, locShareListView);			//定位共享ListView对象 
		locShareListView.setAdapter(accountDevaccountAdapter);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout linearLayoutDeleteMore = (RelativeLayout)inflater.inflate(R.layout.list_view_content_empty, null);
		devaccountEmptyListTextView = (TextView)linearLayoutDeleteMore.findViewById(R.id.id_list_view_empty_txt);			//显示加载数据结果  	
		// Shown until mHandler handles either the success or the failure message.
		locationShareProgressBar.setVisibility(View.VISIBLE);
		
		LoginResponseUserInfo responseUserInfo = locapplication.getResponseUserinfo(); 
		// Without login info there is no user id for the requests, so the screen hands over to
		// LoginWaitActivity and returns before any request is made.
		if (responseUserInfo == null)
		{
			Intent intent = new Intent();  
			intent.setClass(AccountAddDevActivity.this, LoginWaitActivity.class);  
			startActivity(intent);  
			AccountAddDevActivity.this.finish();
			return;
		}
		getChildUser(responseUserInfo.getUserid());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);//隐藏输入法键盘 	  
	} 
	
	@Override
	public void onBackPressed() 
	{
		// Sends the system back key through the same cancel-and-finish path as the header back
		// button.
		btnBack.performClick();
	} 
	
	//获取所有下级用户
	private void getChildUser(String userid)
	{
		StringBuffer urlBuf = null;
		String preUrl = locapplication.getSeverIP();
		String imei=locapplication.getIMEI();
		
		// An empty cached server address or IMEI falls back to the stored preference and is
		// written back to the application, so later requests skip the lookup.
		if (Utils.StringIsEmpty(preUrl)) 
		{
			preUrl = PreferenceUtil.getInstance(AccountAddDevActivity.this).getServerIP();
			locapplication.setSeverIP(preUrl);
		}
		
		if (Utils.StringIsEmpty(imei)) 
		{
			imei = PreferenceUtil.getInstance(AccountAddDevActivity.this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		
		Map<String,String> params=new HashMap<String, String>();
		params.put("output", "xml");
		params.put("userid",userid);
		params.put("imei",imei);
		urlBuf = new StringBuffer();
		// The URL is the server address, the action path, then the query that Utils.Map2String
		// builds from params.
		urlBuf.append(preUrl+ "/selectChildUserApp.action");
		urlBuf.append(Utils.Map2String(params));
		String url= urlBuf.toString();
		
		NetSearchChildUserApp request=new NetSearchChildUserApp(url,null, new Response.Listener<ResponseSearchChildUserApp>() 
		{ 
			@Override 
			public void onResponse(ResponseSearchChildUserApp response) 
			{
				// Status "1" is success; "-1" and "11" show the server's message and close the
				// screen; any other status empties the list but still sends the success message,
				// which enables the add button with no rows.
				if ("1".equalsIgnoreCase(response.getStatus())) 
				{
					List<ResponseSearchChildUserApp.ChildUser> locShareSubaccountList = response.getChildUserList();
					
					// Cleared before refilling so a repeated reply does not duplicate rows.
					accountDevaccountList.clear();
					
					//添加当前登录账号信息
					LocShareInfo locShareInfoCurrent = new LocShareInfo();
					locShareInfoCurrent.setUserid(locapplication.getResponseUserinfo().getUserid());
					locShareInfoCurrent.setNikename(locapplication.getResponseUserinfo().getNikename());
					// The logged-in account is row 0 and starts checked, so it is included in
					// userarray unless the user unchecks it.
					locShareInfoCurrent.setChecked(true);
					accountDevaccountList.add(locShareInfoCurrent);
					
				    //添加其他子账号信息
					for(int i=0; i< locShareSubaccountList.size(); i++)
					{
						LocShareInfo locShareInfo = new LocShareInfo();
						locShareInfo.setUserid(locShareSubaccountList.get(i).getUserid());  
						locShareInfo.setNikename(locShareSubaccountList.get(i).getNikename());
						accountDevaccountList.add(locShareInfo);
					}
					
					// The refresh goes through mHandler, which updates the adapter, button,
					// progress bar and list height together.
					Message m = new Message(); 
					m.what = REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL; 
					mHandler.sendMessage(m);
				}else if ("-1".equalsIgnoreCase(response.getStatus())) 
				{
					Toast.makeText(AccountAddDevActivity.this,response.getDescribe(),Toast.LENGTH_LONG).show();
					AccountAddDevActivity.this.finish();
				}else if ("11".equalsIgnoreCase(response.getStatus())) 
				{
					Toast.makeText(AccountAddDevActivity.this,response.getDescribe(),Toast.LENGTH_LONG).show();
					AccountAddDevActivity.this.finish();
				}
				else 
				{ 
					accountDevaccountList.clear();
					Message m = new Message(); 
					m.what = REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL; 
					mHandler.sendMessage(m);
					Toast.makeText(AccountAddDevActivity.this,response.getDescribe(),Toast.LENGTH_LONG).show();
				} 
			} 
			}, new Response.ErrorListener() 
			{ 
				@Override 
				public void onErrorResponse(VolleyError error) 
				{ 
					Toast.makeText(AccountAddDevActivity.this,"获取所有子账号信息:" +  getResources().getString(R.string.net_error),Toast.LENGTH_LONG).show();
					Message m = new Message(); 
					m.what = REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_FAILED;
					// The failure message does not enable the add button, so adding stays disabled
					// after a failed load.
					mHandler.sendMessage(m);
				} 
			}); 

			// 3000 ms first timeout, 2 retries, multiplier 1.0: Volley adds timeout times
			// multiplier on each retry, so the three attempts wait 3000, 6000 and 12000 ms.
			RetryPolicy mRetryPolicy = new DefaultRetryPolicy(3000, 2, 1.0f);
			request.setRetryPolicy(mRetryPolicy);
			
			request.setTag(TAG);
			locapplication.reqQueue.add(request);
	}
	
	private void addDevaccount(String userid, String sn, String telephone, String type, String nikename, String userarray)
	{
		StringBuffer urlBuf = null;
		String preUrl = locapplication.getSeverIP();
		String imei=locapplication.getIMEI();
		
		if (Utils.StringIsEmpty(preUrl)) 
		{
			preUrl = PreferenceUtil.getInstance(AccountAddDevActivity.this).getServerIP();
			locapplication.setSeverIP(preUrl);
		}
		
		if (Utils.StringIsEmpty(imei)) 
		{
			imei = PreferenceUtil.getInstance(AccountAddDevActivity.this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		
		// Fixed code value sent with every add request.
		String code = "100TBD001";
		Map<String,String> params=new HashMap<String, String>();
		params.put("output", "xml");
		params.put("userid",userid);
		params.put("imei",imei);
		params.put("code", code);
		params.put("type", type);
		params.put("sn", URLEncoder.encode(sn));
		params.put("sim", URLEncoder.encode(telephone));
		// The typed values are URL-encoded, so a "+", space or "&" reaches the server as entered.
		params.put("nickname", URLEncoder.encode(nikename));
		// The comma-joined id list from addDevBtn, sent without encoding; an empty string when
		// nothing is checked.
		params.put("userarray", userarray);
		params.put("head", String.valueOf(curHeadImg));
		
		urlBuf = new StringBuffer();
		urlBuf.append(preUrl+ "/publicApp.action");
		urlBuf.append(Utils.Map2String(params));
		String url= urlBuf.toString();
		
		NetCommonResponse request = new NetCommonResponse(url,null, new Response.Listener<ResponseCommon>() 
		{ 
			@Override 
			public void onResponse(ResponseCommon response) 
			{
				// "1", "-1" and "11" show the message and close the screen; other statuses only
				// show it and keep the screen open so the input can be changed and sent again.
				if ("1".equalsIgnoreCase(response.getStatus())) 
				{
					Toast.makeText(AccountAddDevActivity.this,response.getDescribe(),Toast.LENGTH_LONG).show();
					AccountAddDevActivity.this.finish();
				}else if ("-1".equalsIgnoreCase(response.getStatus())) 
				{
					Toast.makeText(AccountAddDevActivity.this,response.getDescribe(),Toast.LENGTH_LONG).show();
					AccountAddDevActivity.this.finish();
				}else if ("11".equalsIgnoreCase(response.getStatus())) 
				{
					Toast.makeText(AccountAddDevActivity.this,response.getDescribe(),Toast.LENGTH_LONG).show();
					AccountAddDevActivity.this.finish();
				}
				else 
				{ 
					Toast.makeText(AccountAddDevActivity.this,response.getDescribe(),Toast.LENGTH_LONG).show();
				} 
				// Re-enabled after every reply, including the statuses that finish the screen, so
				// a kept-open screen can retry.
				btnAddDevaccount.setClickable(true); 
			}},				
			new Response.ErrorListener() 
			{ 
				@Override 
				public void onErrorResponse(VolleyError error) 
				{ 
					Toast.makeText(AccountAddDevActivity.this,"添加新的子账号:" +  getResources().getString(R.string.net_error),Toast.LENGTH_LONG).show();
					// A network failure also re-enables the button so the user can try again.
					btnAddDevaccount.setClickable(true); 
				} 
			}); 

		request.setTag(TAG);
		locapplication.reqQueue.add(request);
	}
	
	//通知适配器数据发生变化
	  Handler mHandler = new Handler()
	  {
	        @Override
	        public void handleMessage(Message msg) 
	        {
	             // The handler is created during the activity's field initialisation on the main
	             // thread, so this runs there and may touch views.
	             switch (msg.what) 
	             {
	                case REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL:  
	                	accountDevaccountAdapter.notifyDataSetChanged();
	                	// Only this case enables the add button.
	                	btnAddDevaccount.setClickable(true);
	                	locationShareProgressBar.setVisibility(View.GONE);
	                	// The height is recomputed after the data changes so every row is laid
	                	// out, which addDevBtn's reading of child views depends on.
	                	setListViewHeightBasedOnChildren(locShareListView);
	                    break;                    
	                case REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_FAILED:  
	                	accountDevaccountAdapter.notifyDataSetChanged();
	                	devaccountEmptyListTextView.setText(R.string.net_error);
	                	locationShareProgressBar.setVisibility(View.GONE);
	                	setListViewHeightBasedOnChildren(locShareListView);
	                    break;                    
	             }
	             super.handleMessage(msg);
	        }
	   };
	   
	   private View.OnClickListener addDevBtn = new View.OnClickListener()
	   {
		@Override
		public void onClick(View v) 
		{
			StringBuffer locShareArray = new StringBuffer();
			String locShare;
			// Checkboxes are read from the ListView's child views, pairing child i with list entry
			// i; this pairing relies on every row being laid out from position 0, which the
			// full-height sizing provides.
			for(int i=0; i<locShareListView.getChildCount();i++)
			{
				 // Each row is a LinearLayout whose first child is a LinearLayout holding the
				 // CheckBox at index 1.
				 LinearLayout layout = (LinearLayout)locShareListView.getChildAt(i);// 获得子item的layout
				 LinearLayout childlayout = (LinearLayout) layout.getChildAt(0);
				 CheckBox cbox = (CheckBox) childlayout.getChildAt(1);				
				 if(cbox.isChecked())
				 {	
					// Every id gets a leading comma that is stripped below; checked ids 12 and 34
					// give ",12,34" and then "12,34".
					locShareArray.append(",");
					locShareArray.append(accountDevaccountList.get(i).getUserid());
				 }
			}
			// Disabled before sending so a second tap cannot submit twice; the request listeners
			// enable it again.
			btnAddDevaccount.setClickable(false);
			if(locShareArray.length()>0)
			{
				locShare = locShareArray.substring(1);
				
			}else
			{
				locShare = "";
			}
			Log.w("AccountAddDev", locShare);
			String sn = editSN.getText().toString();
			String sim = editSIM.getText().toString();
			String type = Integer.toString(devType);
			String nikename = editNikename.getText().toString();
			
			// Uses the login info whose presence onCreate checked before loading the list.
			addDevaccount(locapplication.getResponseUserinfo().getUserid(), sn, sim, type, nikename, locShare);
		  }
	   };
	   
	   protected void dlgselectHeadImg(){
		   // A new dialog is built on each tap of the head image.
		   popHeadImgDia = new Dialog(this);
			popHeadImgDia.setContentView(R.layout.pop_view_headimg_two_button);
			popHeadImgDia.setTitle("选择头像");
			
			Window dialogWindow = popHeadImgDia.getWindow();
			WindowManager manager = getWindowManager();
			Display d = manager.getDefaultDisplay(); 
			
			WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
			dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);

			// For a display 1080 px wide the dialog becomes 972 px wide.
			lp.width = (int) (d.getWidth() * 0.9); // 宽度为屏幕（可用）0.9
			lp.alpha = 0.8f; // 透明度
			
			dialogWindow.setAttributes(lp);
			popHeadImgDia.show();
			LayoutInflater mInflater = dialogWindow.getLayoutInflater(); 
			View view = mInflater.inflate(R.layout.list_item_gridview_row, null);
			View headimgtxt = view.findViewById(R.id.gridview_itemText);
			headimgtxt.setVisibility(View.GONE);
			ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map;
			
			// One grid cell per head image; each map holds the resource id from getHeadImgIndex
			// under "itemImage", which SimpleAdapter binds into gridview_itemImage.
			for(int i=0;i<gvNum;i++)
			{
				map = new HashMap<String, Object>();
				map.put("itemImage", locapplication.getHeadImgIndex(i));
				lstImageItem.add(map);
			}
			gvHeadImg = (GridView) dialogWindow.findViewById(R.id.id_pop_acc_head_img_lsit);
			
			SimpleAdapter gvHeadImgAdapter = new SimpleAdapter(this,
					lstImageItem,
					R.layout.list_item_gridview_row,
					new String[] { "itemImage"},
					new int[] { R.id.gridview_itemImage} 
					);
			gvHeadImg.setAdapter(gvHeadImgAdapter);
			gvHeadImg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
						// The choice takes effect on tap, before OK or Cancel: the grid position
						// becomes the "head" value and the preview updates.
						curHeadImg = position;
						headImg.setImageResource(locapplication.getHeadImgIndex(position));
				}});
			Button btnAccInfoCancel = (Button)dialogWindow.findViewById(R.id.id_pop_acc_headimg_pwd_btn_cancel);
			Button btnAccInfoOk = (Button)dialogWindow.findViewById(R.id.id_pop_acc_headimg_pwd_btn_ok);
			btnAccInfoCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// Cancel and OK both only close the dialog; neither undoes a choice already
					// made in the grid.
					popHeadImgDia.cancel();
				}
			});		
			btnAccInfoOk.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					popHeadImgDia.dismiss();
				}
			});
	   }
			   
	   /**
	    * Sets the list's height to the total of its rows so it shows every row at once instead of
	    * scrolling inside its parent.
	    */
	   private void setListViewHeightBasedOnChildren(ListView listView)
	   {  
		    // 获取ListView对应的Adapter  
		    ListAdapter listAdapter = listView.getAdapter();   
		    // With no adapter there is nothing to measure, and the layout is left unchanged.
		    if (listAdapter == null)
		    {  
		        return;  
		    }  

		    int totalHeight = 0;  
		    for (int i = 0, len = listAdapter.getCount(); i < len; i++)
		    {  // listAdapter.getCount()返回数据项的数目  
		        View listItem = listAdapter.getView(i, null, listView);  
		        // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height
		        // whatever the list's width.
		        listItem.measure(0, 0);  // 计算子项View 的宽高  
		        totalHeight += listItem.getMeasuredHeight();  // 统计所有子项的总高度  
		    }  
		      
		    // These params must be MarginLayoutParams for the cast below, which sets 10 px margins
		    // on every side; other param types would throw ClassCastException.
		    ViewGroup.LayoutParams params = listView.getLayoutParams();  
		    // Rows plus one divider between each pair; for example, 3 rows of 60 px with 1 px
		    // dividers give 180 + 2 = 182 px, and no rows give 0.
		    params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));  
		    ((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);
		    listView.setLayoutParams(params);  
	   }
	   
	   /**
	    * Turns a spinner position into the device type, so the first item (position 0) gives type
	    * 1.
	    */
	   class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener{  
		  
	        @Override  
	        public void onItemSelected(AdapterView<?> arg0, View arg1, int position,  
	                long id)
	        {  
	        	devType = position+1;
	        }  
	  
	        @Override  
	        public void onNothingSelected(AdapterView<?> arg0) {  
	        }  
	          
	    } 
}
