/*
 * Shows one monitored device to the logged-in user and lets them change its nickname, head image
 * and the list of users who can see its location. Device details come from the launching Intent,
 * and a three-item grid opens one dialog per setting; each dialog's OK button goes through
 * saveDevInfo into a single modify request that always sends nickname, head index and share list
 * together. Loading is a chain: getChildUser fills accountDevaccountList, mHandler then calls
 * getMoniteDevUser, which ticks entries and fills locShareArray, and a successful save restarts
 * the chain. All requests share the application's Volley queue under TAG.
 */
package com.brivono.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.adapter.LocShareSubaccountLinearViewAdapter;
import com.brivono.date.LocShareInfo;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.process.NetCommonResponse;
import com.brivono.process.NetMonitorDevApp;
import com.brivono.process.NetSearchChildUserApp;
import com.brivono.process.ResponseCommon;
import com.brivono.process.ResponseMonitorUserApp;
import com.brivono.process.ResponseSearchChildUserApp;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;
import com.brivono.widget.LinearLayoutForListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountModifyDevActivity extends Activity {
	/**
	 * Set on every request so that cancelAll(TAG) in the back button and in onDestroy drops only
	 * this screen's pending requests.
	 */
	private	static final String TAG = "AccountModifyDevActivity";
	private TextView  txtTitle;
	private ImageView btnBack;
	private TextView tvSN;
	private TextView tvSIM;
	private TextView tvType;
	private EditText etNiName;
	private Button btnDevInfoOk;
	/**
	 * Compared with each child user id in getChildUser so the device's own account is left out of
	 * the share list.
	 */
	private String devID;
	private String	devUserID;
	private String	devSN;
	private String	devSIM;
	private String	devType;
	private String	devNiName;
	private ImageView headImg;
	private TextView txtSubAccount;
	private TextView txtSubNike;
	private String headImgindex;
	private GridView mGridView;
	private int indexHeadImg = 0;
	/**
	 * Grid icons, paired by index with texts; the loop in onCreate reads the first mGridViewNum
	 * entries of both arrays.
	 */
	private static final int[] images = { R.drawable.accdevinfo,
													 R.drawable.accheadimg,
													 R.drawable.accdevshare
	                       	 };
	private SimpleAdapter gvsimpleAdapter;
	/**
	 * Number of choices in the head image dialog; onCreate replaces this default with the
	 * application's headImgNum.
	 */
	private int gvNum = 18;
	/**
	 * Parsed from the "headimg" extra, changed by taps in the head image dialog, and sent as
	 * "head" by every save.
	 */
	private int curHeadImg=0;	//当前头像的指针
	/**
	 * Must not exceed the length of images or texts (3), or the grid loop in onCreate runs past
	 * the arrays.
	 */
	private int mGridViewNum = 3;
	private ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
	private String[] texts = { "设备信息",
														 "更换头像",
											"谁能看到Ta位置"
	                       	};
	/**
	 * Nickname to send. The head and share dialogs copy devNiName into it, so only the nickname
	 * dialog changes the name; after a successful save it becomes devNiName.
	 */
	private String newdevNiName;
	/**
	 * Entry 0 is the logged-in user, followed by the child users other than devID. The share
	 * dialog's OK handler reads this list by row index, so its order must match the rows shown.
	 */
	private List<LocShareInfo> accountDevaccountList;
	private LocShareSubaccountLinearViewAdapter accountDevaccountAdapter;
	/**
	 * Replaced by whichever dialog was opened last; a successful save dismisses that one.
	 */
	private Dialog popDia;
	private LinearLayoutForListView locShareListView;
	/**
	 * Selected user ids, each preceded by a comma, for example ",12,34"; saveDevInfo removes the
	 * first comma before sending.
	 */
	private StringBuffer locShareArray = new StringBuffer();
	private GridView gvHeadImg;
	private TextView devaccountEmptyListTextView;
	private LocationApplication locapplication;
	/**
	 * Codes for mHandler; only 5, 8 and 11 trigger work there, and the failure codes are accepted
	 * and ignored.
	 */
	private static final int REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL = 5;
	private static final int REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_FAILED = 6;
	private static final int REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_STATUS_ERROR = 7;
	private final static int REFRESH_ACCOUNT_MONITED_SUBACCOUNT_SUCCESSFUL = 8;
	private final static int REFRESH_ACCOUNT_MONITED_SUBACCOUNT_FAILED = 9;
	private final static int REFRESH_ACCOUNT_MONITED_SUBACCOUNT_STATUS_ERROR = 10;
	private final static int REFRESH_ACCOUNT_SUBACCOUNT_LOCSHARE_LISTVIEW = 11;
	private ProgressBar locationShareProgressBar;
	private TextView locShareTitle;
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_master_account_manager);
		devUserID = getIntent().getStringExtra("devuserid");
		devID = getIntent().getStringExtra("devid");
		devSN = getIntent().getStringExtra("devsn");
		devSIM = getIntent().getStringExtra("devphone");
		devType = getIntent().getStringExtra("devtype");
		devNiName = getIntent().getStringExtra("devnikename");
		headImgindex = getIntent().getStringExtra("headimg");
		// When the extra is absent or empty, curHeadImg keeps 0.
		if(!Utils.StringIsEmpty(headImgindex))curHeadImg = Integer.valueOf(headImgindex);
		locapplication = LocationApplication.getInstance();
		gvNum = locapplication.headImgNum;
		//绑定布局
		btnBack = (ImageView)findViewById(R.id.id_activity_title_header_back);
		//设置页面标题
		txtTitle = (TextView)findViewById(R.id.id_activity_title_header_title_txt);
		
		tvSN = (TextView) findViewById(R.id.account_dev_sn_info);
		tvSIM = (TextView) findViewById(R.id.account_dev_sim_info);
		tvType = (TextView) findViewById(R.id.account_dev_type_info);
		etNiName = (EditText) findViewById(R.id.id_account_modify_dev_nikename);
		btnDevInfoOk = (Button) findViewById(R.id.id_account_modify_dev_info_btn_ok);
		headImg = (ImageView) findViewById(R.id.id_account_icon_imageview_small);
		txtSubAccount = (TextView) findViewById(R.id.id_account_icon_imageview_text_type);
		txtSubNike = (TextView) findViewById(R.id.id_account_icon_imageview_text_nike);
		mGridView = (GridView) findViewById(R.id.id_account_comtent_modify_info_area_gridview);
		// Without a logged-in user the screen hands over to LoginWaitActivity; the return stops
		// the rest of onCreate, which would otherwise read userInfo.getUserid().
		LoginResponseUserInfo userInfo = locapplication.getResponseUserinfo();
		if(userInfo==null){
			Intent intent = new Intent();
			intent.setClass(AccountModifyDevActivity.this,LoginWaitActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		txtTitle.setText(getString(R.string.account_modify_dev_account));
		//设置返回按钮动作
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//取消请求队列
				locapplication.reqQueue.cancelAll(TAG);
				finish();
			}
		});
		headImg.setImageResource(locapplication.getHeadImgIndex(curHeadImg));
		txtSubAccount.setText(getString(R.string.account_dev_nikename));
		// The leading space separates the nickname from the label text in txtSubAccount.
		txtSubNike.setText(" "+devNiName);
		/*将所要显示的数据存放到数组中*/
		for(int i=0;i<mGridViewNum;i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", images[i]);  //添加图像资源的ID
			map.put("itemText", texts[i]);//按序号做ItemText
			lstImageItem.add(map);
		}
		gvsimpleAdapter = new SimpleAdapter(locapplication.getApplicationContext(),
				lstImageItem,//数据来源 
				R.layout.list_item_gridview_row,//每项的XML实现

				//动态数组与ImageItem对应的子项   
				new String[] {"itemImage","itemText"}, 

				//每项XML文件里面的一个ImageView和一个TextView的ID
				new int[] {R.id.gridview_itemImage,R.id.gridview_itemText}
				);
		
		//添加并且显示
		mGridView.setAdapter(gvsimpleAdapter);
		// Cell positions 0, 1 and 2 open the info, head image and location share dialogs, in the
		// same order as texts.
		mGridView.setOnItemClickListener(new gvItemClickListener());
		// Starts the loading chain. accountDevaccountList is still null here; onStart creates it
		// before the main thread can deliver the response.
		getChildUser(userInfo.getUserid());
		// Keeps the soft keyboard closed on entry even though the layout contains an EditText.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	protected void onStart() {
		// The list is created here, after onCreate has queued getChildUser. Volley delivers
		// responses on the main thread, so the list exists by the time the response fills it.
		// A restart keeps it, as nothing queries the child users again then.
		if(accountDevaccountList==null)accountDevaccountList = new ArrayList<LocShareInfo>();
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// However the screen is closed, its pending requests go with it.
		locapplication.reqQueue.cancelAll(TAG);
		super.onDestroy();
	}
	
	/**
	 * Maps a device type code to a display label. Codes 2 and 3 have their own labels, and any
	 * other value, such as 0 or 7, gets the same label as 1.
	 */
	private String devTypeChange(int type) {
		String strType = "";
		switch(type){
		case 1:
			strType = "儿童校卡";
			break;
		case 2:
			strType = "车载终端";
			break;
		case 3:
			strType = "宠物追踪器";
			break;
		default:
			strType = "儿童校卡";
			break;
		}
		return strType;
	}
	
	/**
	 * Opens the location share dialog. Its width is 90% of the display width (1080 px gives 972),
	 * and alpha 0.5 makes it half transparent.
	 */
	public void dlgModifyLocShare() {
		//实例化Dialog界面
		popDia = new Dialog(this);
		//调用对话框界面
		popDia.setContentView(R.layout.pop_view_acc_locshare_two_button);
		popDia.setTitle("谁能看到设备的位置");
		//获得dialog的window窗口
		Window dialogWindow  = popDia.getWindow(); 
		//获得window窗口的属性
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();  //获取手机屏幕的大小
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
		lp.width = (int)(d.getWidth()*0.9);
		lp.alpha = 0.5f;
		//设置窗口的属性
		dialogWindow.setAttributes(lp);
		locShareListView = (LinearLayoutForListView) dialogWindow.findViewById(R.id.id_master_account_modify_location_share_listview);
		//初始化adapter类
		accountDevaccountAdapter = new LocShareSubaccountLinearViewAdapter(this, accountDevaccountList,locShareListView);
		//初始化listview
		locShareListView.setAdapter(accountDevaccountAdapter);
		// Asks the server again each time the dialog opens; the response ticks matching entries
		// and sends the message that refreshes this view.
		getMoniteDevUser(locapplication.getResponseUserinfo().getUserid(), devSN);

		popDia.show();
		Button btnAccInfoCancel = (Button) dialogWindow.findViewById(R.id.id_pop_acc_modify_locshare_btn_cancel);
		Button btnAccInfoOk = (Button) dialogWindow.findViewById(R.id.id_pop_acc_modify_locshare_btn_ok);
		//取消按钮的动作
		btnAccInfoCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popDia.cancel();
			}
		});
		btnAccInfoOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears earlier content so the share list is rebuilt from the current checkboxes
				// only.
				if(locShareArray.length()>0)locShareArray.setLength(0);
				// Walks the row views, assuming that row i shows entry i of accountDevaccountList
				// and that the checkbox is the second child of each row's first child layout. With
				// rows 0 and 2 ticked, the buffer becomes ",<id0>,<id2>".
				for(int i=0;i<locShareListView.getChildCount();i++){
					LinearLayout layout = (LinearLayout)locShareListView.getChildAt(i);
					LinearLayout childLayout = (LinearLayout) layout.getChildAt(0);
					CheckBox checkBox = (CheckBox) childLayout.getChildAt(1);
					if(checkBox.isChecked()){
						locShareArray.append(",");
						locShareArray.append(accountDevaccountList.get(i).getUserid());
					}
				}
				locShareListView.notifyLayoutView();
				// Keeps the current nickname, so this save changes only the share list (and sends
				// the current head index).
				newdevNiName = devNiName;
				saveDevInfo();
			}
		});
	}
	
	 /**
	  * Opens the head image picker with gvNum cells. Its width is 90% of the display, as in the
	  * other dialogs, and its alpha is 0.8.
	  */
	 public void dlgselectHeadImg() {
		//实例化Dialog界面
		popDia = new Dialog(this);
		//调用对话框界面
		popDia.setContentView(R.layout.pop_view_headimg_two_button);
		popDia.setTitle("选择头像");
		//获得dialog的window窗口
		Window dialogWindow  = popDia.getWindow(); 
		//获得window窗口的属性
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();  //获取手机屏幕的大小
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
		lp.width = (int)(d.getWidth()*0.9);
		lp.alpha = 0.8f;
		//设置窗口的属性
		dialogWindow.setAttributes(lp);
		popDia.show();
		//初始化GridView中的每行的显示结果
		LayoutInflater localInflater = dialogWindow.getLayoutInflater();
		View viewx = localInflater.inflate(R.layout.list_item_gridview_row, null);
		//修改每行显示信息
		TextView textview = (TextView)viewx.findViewById(R.id.gridview_itemText);  
		textview.setVisibility(View.GONE);
		
		// This local list shadows the field of the same name. Its maps hold only "itemImage", so
		// each cell shows just an image.
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		/*将所要显示的数据存放到数组中*/
		for(int i=0;i<gvNum;i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			
			// getHeadImgIndex turns a cell position into a drawable id; the same call draws the
			// header icon from curHeadImg.
			map.put("itemImage",locapplication.getHeadImgIndex(i));  //添加图像资源的ID
			lstImageItem.add(map);
		}
		gvHeadImg = (GridView) dialogWindow.findViewById(R.id.id_pop_acc_head_img_lsit);
		SimpleAdapter gvHeadImgAdapter = new SimpleAdapter(this,
				lstImageItem,//数据来源 
				R.layout.list_item_gridview_row,//每项的XML实现

				//动态数组与ImageItem对应的子项   
				new String[] {"itemImage"}, 

				//每项XML文件里面的ImageView的ID
				new int[] {R.id.gridview_itemImage}
				);
		
		//添加并且显示
		gvHeadImg.setAdapter(gvHeadImgAdapter);
		// A tap updates curHeadImg and the header icon at once, before any save. Cancel leaves
		// curHeadImg as it is, so a later save from any dialog sends that index.
		gvHeadImg.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		     @Override
		     public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		    	curHeadImg = position;
				headImg.setImageResource(locapplication.getHeadImgIndex(position));    	
		     }
		 });
		
		Button btnAccInfoCancel = (Button) dialogWindow.findViewById(R.id.id_pop_acc_headimg_pwd_btn_cancel);
		Button btnAccInfoOk = (Button) dialogWindow.findViewById(R.id.id_pop_acc_headimg_pwd_btn_ok);
		//取消按钮的动作
		btnAccInfoCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popDia.cancel();
			}
		});
		btnAccInfoOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Keeps the current nickname while sending the newly picked head index and the
				// current share list.
				newdevNiName = devNiName;
				saveDevInfo();
			}
		});
	}
	
	/**
	 * Opens the nickname editor. The dialog shows the serial number read-only and hides the SIM
	 * rows.
	 */
	public void dlgDevInfoShow(String useridString){
	//实例化Dialog界面
	popDia = new Dialog(this);
	//调用对话框界面
	popDia.setContentView(R.layout.pop_view_acc_dev_edit_two_button);
	popDia.setTitle("修改信息");
	//获得dialog的window窗口
	Window dialogWindow  = popDia.getWindow(); 
	//获得window窗口的属性
	WindowManager m = getWindowManager();
	Display d = m.getDefaultDisplay();  //获取手机屏幕的大小
	WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
	lp.width = (int)(d.getWidth()*0.9);
	lp.alpha = 0.5f;
	//设置窗口的属性
	dialogWindow.setAttributes(lp);
	popDia.show();
	//编辑或显示信息
	etNiName = (EditText) dialogWindow.findViewById(R.id.id_pop_acc_dev_modify_content_edit);  //昵称
	
	TextView tvSn = (TextView) dialogWindow.findViewById(R.id.id_pop_acc_dev_modify_sn);
	TextView tvSim = (TextView) dialogWindow.findViewById(R.id.id_pop_acc_dev_modify_sim);
	TextView tvSnContent = (TextView) dialogWindow.findViewById(R.id.id_pop_acc_dev_modify_sn_content);
	TextView tvSimContent = (TextView) dialogWindow.findViewById(R.id.id_pop_acc_dev_modify_sim_content);
	TextView tvConNike = (TextView) dialogWindow.findViewById(R.id.id_pop_acc_dev_modify_content);
	tvSim.setVisibility(View.GONE);
	tvSimContent.setVisibility(View.GONE);
	tvSn.setText("设备号:");
	tvConNike.setText("昵称：");
	tvSnContent.setText(devSN);
	
	Button btnAccInfoCancel = (Button) dialogWindow.findViewById(R.id.id_pop_acc_modify_btn_cancel);
	Button btnAccInfoOk = (Button) dialogWindow.findViewById(R.id.id_pop_acc_modify_btn_ok);
	//取消按钮的动作
	btnAccInfoCancel.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			popDia.cancel();
		}
	});
	btnAccInfoOk.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The input is trimmed, so an entry of only spaces counts as empty: it shows a toast
			// and sends nothing.
			newdevNiName = etNiName.getText().toString().trim();
			if(Utils.StringIsEmpty(newdevNiName)){
				Toast.makeText(getApplicationContext(), "输入错误，请重新输入！", Toast.LENGTH_SHORT).show();
			}
			else {
				saveDevInfo();
			}
		}
	});
	
}
	
	/**
	 * Removes the leading comma, so ",12,34" becomes "12,34"; an empty buffer sends an empty
	 * userarray. The buffer may also have been filled by getMoniteDevUser, so a nickname or head
	 * save also sends the share list the server last returned.
	 */
	private void saveDevInfo() {
		String locShare = "";
		if(locShareArray.length()>0){
			locShare = locShareArray.substring(1);
		}
		setModifyDevInfo(locapplication.getResponseUserinfo().getUserid(),newdevNiName, locShare);
	}
	
	private void setModifyDevInfo(String userid,String nikename,String userarray){
		// The nickname, serial and SIM number are encoded, and the other values go into the map as
		// they are. The one-argument encode uses the platform default charset.
		String newnikenameTemp = URLEncoder.encode(nikename);
		// An empty host or IMEI in the application is reloaded from preferences and cached back;
		// the same steps open the other two request methods.
		String host = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		if(Utils.StringIsEmpty(host)){
			host = PreferenceUtil.getInstance(this).getServerIP();
			locapplication.setSeverIP(host);
		}
		if(Utils.StringIsEmpty(imei)){
			imei = PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		// Selects the modify operation on publicApp.action; getMoniteDevUser sends a different
		// code to the same endpoint.
		String code = "100TBD002";
		Map<String,String> map = new HashMap<String,String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("sn", URLEncoder.encode(devSN));
		map.put("sim", URLEncoder.encode(devSIM));
		map.put("nickname", newnikenameTemp);
		map.put("imei", imei);
		map.put("code",code);
		map.put("type", devType);
		map.put("userarray", userarray);
		map.put("head", String.valueOf(curHeadImg));
		StringBuffer buffer = new StringBuffer();
		buffer.append(host+"/publicApp.action");
		// Map2String appends the map entries to the action path to form the query string.
		buffer.append(Utils.Map2String(map));
		String url = buffer.toString();
		NetCommonResponse request = new NetCommonResponse(url, null,
				new Response.Listener<ResponseCommon>() {
					
					@Override
					public void onResponse(ResponseCommon response) {
						// On status "1" the dialog closes, the shown nickname is updated, and
						// mHandler reloads the child users, which restarts the share query.
						if("1".equalsIgnoreCase(response.getStatus())){
							popDia.dismiss();
							devNiName = newdevNiName;
							txtSubNike.setText(" "+devNiName);
							Toast.makeText(AccountModifyDevActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							Message m = new Message();
							m.what = REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL;
							mHandler.sendMessage(m);
						}else if("-1".equalsIgnoreCase(response.getStatus())){
							Toast.makeText(AccountModifyDevActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();
						}else if("11".equalsIgnoreCase(response.getStatus())){
							Toast.makeText(AccountModifyDevActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();
						}else {
							// Any other status keeps the dialog open and puts the last saved
							// nickname back into the edit field.
							btnDevInfoOk.setEnabled(true);
							etNiName.setText(devNiName);
							Toast.makeText(AccountModifyDevActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network failure only a toast appears; the dialog and all pending
						// values stay as they were.
						Toast.makeText(AccountModifyDevActivity.this, "修改信息:"+getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
					}
				});
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
	}
	
	//获得子用户信息
	private void getChildUser(String userid){

		String host = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		if(Utils.StringIsEmpty(host)){
			host = PreferenceUtil.getInstance(this).getServerIP();
			locapplication.setSeverIP(host);
		}
		if(Utils.StringIsEmpty(imei)){
			imei = PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		Map<String,String> map = new HashMap<String,String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("imei", imei);
		StringBuffer buffer = new StringBuffer();
		buffer.append(host+"/selectChildUserApp.action");
		buffer.append(Utils.Map2String(map));
		String url = buffer.toString();
		NetSearchChildUserApp request = new NetSearchChildUserApp(url, null,
				new Response.Listener<ResponseSearchChildUserApp>() {
					
					@Override
					public void onResponse(ResponseSearchChildUserApp response) {
						// Rebuilds the list from scratch. For children [A, the device, B] the
						// result is [logged-in user, A, B].
						if("1".equalsIgnoreCase(response.getStatus())){
							List<ResponseSearchChildUserApp.ChildUser> list = response.getChildUserList();
							accountDevaccountList.clear();
							
							LocShareInfo user = new LocShareInfo();
							user.setUserid(locapplication.getResponseUserinfo().getUserid());
							user.setNikename(locapplication.getResponseUserinfo().getNikename());
							accountDevaccountList.add(user);
							for(int i = 0;i<list.size();i++){
								if(!devID.equalsIgnoreCase(list.get(i).getUserid())){
									LocShareInfo user1 = new LocShareInfo();
									user1.setUserid(list.get(i).getUserid());
									user1.setNikename(list.get(i).getNikename());
									accountDevaccountList.add(user1);
								}
							    
							}
							
							// Sends the message whose handler queries which of these users already
							// see the device; that query needs the list filled first.
							Message m = new Message();
							m.what = REFRESH_ACCOUNT_SUBACCOUNT_LOCSHARE_LISTVIEW;
							mHandler.sendMessage(m);
						}else if("-1".equalsIgnoreCase(response.getStatus())){
							Toast.makeText(AccountModifyDevActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();
						}else if("11".equalsIgnoreCase(response.getStatus())){
							Toast.makeText(AccountModifyDevActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();
						}else {
							//显示错误提示
							accountDevaccountList.clear();
							Message m = new Message();
							m.what = REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_STATUS_ERROR;
							mHandler.sendMessage(m);
							Toast.makeText(AccountModifyDevActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(AccountModifyDevActivity.this, "获取所有成员信息:"+getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
						Message m = new Message();
						m.what = REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_FAILED;
						mHandler.sendMessage(m);
					}
				});
		// The timeout is 3000 ms with 2 retries and a backoff multiplier of 1.0, so the timeout
		// stays at 3000 ms across up to three attempts.
		RetryPolicy policy = new DefaultRetryPolicy(3 * 1000, 2, 1.0f);
		request.setRetryPolicy(policy);
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
	}
	
	
	/**
	 * The devSN parameter shadows the field; both callers pass the field.
	 */
	private void getMoniteDevUser(String userid,String devSN){
		String host = locapplication.getSeverIP();
		if(Utils.StringIsEmpty(host)){
			host = PreferenceUtil.getInstance(this).getServerIP();
			locapplication.setSeverIP(host);
		}
		String imei = locapplication.getIMEI();
		if(Utils.StringIsEmpty(imei)){
			imei = PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		String code = "100TBD000";
		Map<String,String> map = new HashMap<String,String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("imei", imei);
		map.put("code", code);
		map.put("sn", URLEncoder.encode(devSN));
		StringBuffer buffer = new StringBuffer();
		buffer.append(host+"/publicApp.action");
		buffer.append(Utils.Map2String(map));
		String url = buffer.toString();
		final NetMonitorDevApp requestMonitor = new NetMonitorDevApp(url, null,
				new Response.Listener<ResponseMonitorUserApp>() {
					
					@Override
					public void onResponse(ResponseMonitorUserApp response) {
						// For each returned uid, the first list entry with that id is ticked and
						// appended to the buffer, and uids not in the list are skipped. With uids
						// [B, X] and list [self, A, B], only B is ticked and the buffer becomes
						// ",B".
						if("1".equalsIgnoreCase(response.getStatus())){
							//查询获得已经选择位置分享的人
							ArrayList<String> list = response.getUidList();
							if(locShareArray.length()>0)locShareArray.setLength(0);
							for(int i = 0;i<list.size();i++){
								String user = list.get(i);
								//勾选已分享位置的成员
								for(int j=0;j<accountDevaccountList.size();j++){
									LocShareInfo shareInfo = accountDevaccountList.get(j);
									if(user.equalsIgnoreCase(shareInfo.getUserid())){
										shareInfo.setChecked(true);
										locShareArray.append(",");
										locShareArray.append(shareInfo.getUserid());
										break;
									}
								}
							}
							//刷新界面
							Message m = Message.obtain();
		    	 			m.what = REFRESH_ACCOUNT_MONITED_SUBACCOUNT_SUCCESSFUL;
		    	 			mHandler.sendMessage(m);
							
						}else if("-1".equalsIgnoreCase(response.getStatus())){
							// Toasts use the application context, so they still show when finish()
							// follows at once.
							Toast.makeText(locapplication.getApplicationContext(), response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();
						}else if("11".equalsIgnoreCase(response.getStatus())){
							Toast.makeText(locapplication.getApplicationContext(), response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();
						}else {
							Message m = Message.obtain();
		    	 			m.what = REFRESH_ACCOUNT_MONITED_SUBACCOUNT_STATUS_ERROR;
		    	 			mHandler.sendMessage(m);
							Toast.makeText(locapplication.getApplicationContext(), response.getDescribe(), Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						Message m = Message.obtain();
	 	 			m.what = REFRESH_ACCOUNT_MONITED_SUBACCOUNT_FAILED;
	 	 			mHandler.sendMessage(m);
						Toast.makeText(locapplication.getApplicationContext(), "获取已设置的位置分享信息:"+getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
					}
				});
		RetryPolicy policy = new DefaultRetryPolicy(3 * 1000, 2, 1.0f);
		requestMonitor.setRetryPolicy(policy);
		requestMonitor.setTag(TAG);
		locapplication.reqQueue.add(requestMonitor);
	}
	
	
	 /**
	  * Created on the main thread as a field of the activity, so handleMessage runs on the main
	  * thread alongside the Volley callbacks.
	  */
	 Handler mHandler = new Handler(){
		 @Override
		 public void	handleMessage(Message msg){
			 switch(msg.what){
			 	case REFRESH_ACCOUNT_SUBACCOUNT_LOCSHARE_LISTVIEW:
			 		getMoniteDevUser(locapplication.getResponseUserinfo().getUserid(), devSN);
			 		break;
			 	// After a successful save, reloads the child users; the chain then repeats the
			 	// share query.
			 	case REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL:
			 		getChildUser(locapplication.getResponseUserinfo().getUserid());
			 		break;
			 	case REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_FAILED:
			 	case REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_STATUS_ERROR:
			 		break;
			 	// The null checks are needed because these views exist only once the share dialog
			 	// has been opened, and the first chain run from onCreate finishes before that.
			 	case REFRESH_ACCOUNT_MONITED_SUBACCOUNT_SUCCESSFUL:
			 		if(locShareListView!=null)locShareListView.notifyLayoutView();
			 		if(accountDevaccountAdapter!=null)accountDevaccountAdapter.notifyDataSetChanged();
			 		break;
			 	case REFRESH_ACCOUNT_MONITED_SUBACCOUNT_FAILED:
			 	case REFRESH_ACCOUNT_MONITED_SUBACCOUNT_STATUS_ERROR:
			 		break;
			 	default:
			 		break;
			 }
			 super.handleMessage(msg);
		 }
			
	 };
	
	 class gvItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Read for every tap, although only the info dialog receives it.
			String useridString = locapplication.getResponseUserinfo().getUserid();
			switch (position) {
			case 0:
				dlgDevInfoShow(useridString);
				break;
			case 1:
				dlgselectHeadImg();
				break;
			case 2:
				dlgModifyLocShare();
				break;
			default:
				break;
			}
		}
		
	}
	
}
