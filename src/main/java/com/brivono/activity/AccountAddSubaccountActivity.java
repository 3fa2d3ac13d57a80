/*
 * Runs the screen where the logged-in parent account creates a sub-account. On start it fetches
 * the existing children with Volley and lists them, with the parent first and pre-checked. The
 * user then picks an avatar from a grid dialog and enters a nickname and the password twice. The
 * add button stays unclickable until the child-list request answers. Pressing it joins the checked
 * user ids with commas and sends the add request. Network callbacks post messages to mHandler,
 * which refreshes the list, hides the progress bar and resizes the list. After a successful add, a
 * dialog sends the returned detail to an SMS composer and the screen closes. Every request is
 * tagged with TAG so leaving the screen can cancel it.
 */
package com.brivono.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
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
import com.brivono.process.NetAddSubAccApp;
import com.brivono.process.NetSearchChildUserApp;
import com.brivono.process.ResponseAddSubAccApp;
import com.brivono.process.ResponseSearchChildUserApp;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/******************************************
 * 
 * 账号设置——添加子账号
 * 
 * 
 *******************************************/
public class AccountAddSubaccountActivity extends Activity {
	private static final String TAG = "AccountAddSubaccountActivity";
	/**
	 * Set to the child count plus one once the list loads, so three children give 4; stays 1 if
	 * the list never loads. Passed as the key to updateNikeName and updateHeadImg after a
	 * successful add.
	 */
	private int memberNum = 1;//成员人数，注册账号默认1个
	/**
	 * Grid position of the chosen avatar; stays 0 if the picker is never used. Sent as the "head"
	 * parameter and stored in the application after a successful add.
	 */
	private int curHeadImg = 0;
	/**
	 * Number of avatars shown in the picker grid; onCreate replaces the initial 18 with the
	 * application's headImgNum.
	 */
	private int gvNum = 18;
	private ImageView btnBack;
	private TextView txtTitle;
	private ImageView headImg;
	private EditText editNikename;
	private EditText editPassword;
	private EditText editPasswordConfirm;
	private ListView locShareListView;
	private Button btnAddSubaccount;
	private TextView subaccountEmptyListTextView;
	private LocShareSubaccountListViewAdapter accountSubaccountAdapter;
	/**
	 * Backing list shared with the adapter; the response listener clears and refills it in place,
	 * and the adapter only shows the change after notifyDataSetChanged in mHandler.
	 */
	private List<LocShareInfo> accountSubaccountList;
	private ProgressBar locationShareProgressBar;	
	private LocationApplication locapplication;
	private Dialog popHeadImgDia;
	private GridView gvHeadImg;
	
	/**
	 * Message codes for mHandler: 5 after the child list is built, 6 after a network error, 7 when
	 * the success dialog's OK is pressed.
	 */
	private static final int REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL = 5;
	private static final int REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_FAILED = 6;
	private static final int ADD_SUB_MEMBER_SUCCESS = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_account_add_subaccount);
		
		locapplication = LocationApplication.getInstance();
		gvNum = locapplication.headImgNum;
		
			
		btnBack = (ImageView) findViewById(R.id.id_activity_title_header_back);
		txtTitle = (TextView) findViewById(R.id.id_activity_title_header_title_txt);
		headImg = (ImageView)findViewById(R.id.id_add_sub_account_info_headimg);
		btnAddSubaccount = (Button) findViewById(R.id.id_account_add_subaccount_modify_ok);
		editNikename = (EditText) findViewById(R.id.id_account_add_subaccount_nikename);
		editPassword = (EditText) findViewById(R.id.id_account_add_subaccount_password);
		editPasswordConfirm = (EditText) findViewById(R.id.id_account_add_subaccount_password_confirm);
		
		locShareListView = (ListView) findViewById(R.id.id_account_add_subaccount_location_share_listview);
		locationShareProgressBar = (ProgressBar) findViewById(R.id.id_account_add_subaccount_location_share_listview_progressbar);

		//******************标题
		txtTitle.setText(R.string.account_add_sub_account);		
		//返回上一页
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling by TAG drops both the list request and any pending add request, so
				// Volley won't deliver their callbacks to a finished activity.
				locapplication.reqQueue.cancelAll(TAG);
				finish();
			}
		});
		
		//******************
		//选择头像
		headImg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dlgselectHeadImg();
			}
		});
		
		//******************按钮，添加子账号
		//添加子账号按钮，为禁用
		btnAddSubaccount.setOnClickListener(addSubBtn);
		// Kept unclickable until mHandler handles the list-loaded message, so the share list is
		// filled before anything can be submitted.
		btnAddSubaccount.setClickable(false);

		//******************初始化列表数据并显示
		accountSubaccountList = new ArrayList<LocShareInfo>();
		accountSubaccountAdapter = new LocShareSubaccountListViewAdapter(this, accountSubaccountList, locShareListView);
		locShareListView.setAdapter(accountSubaccountAdapter);
		
		LayoutInflater inflaterDl = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        // The inflated empty-list text view is written only in the network-failure case of
        // mHandler.
        RelativeLayout layout = (RelativeLayout)inflaterDl.inflate(R.layout.list_view_content_empty, null);  
        subaccountEmptyListTextView = (TextView) layout.findViewById(R.id.id_list_view_empty_txt);
		
		// Shown until mHandler processes either the success or the failure message, which both
		// hide it.
		locationShareProgressBar.setVisibility(View.VISIBLE);
		//LoginWaitActivity
		LoginResponseUserInfo userInfo = locapplication.getResponseUserinfo();
		// With no logged-in user info, this jumps to LoginWaitActivity and returns early, so
		// getChildUser is never called with a null user.
		if(userInfo == null){
			Intent intent = new Intent();
			intent.setClass(this, LoginWaitActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		
		getChildUser(userInfo.getUserid());
		//默认隐藏输入法
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	/*******************
	 * 选择头像对话框
	 * 
	 * ***********************/
	protected void dlgselectHeadImg() {		
    	//首先创建一个Dialog对象
    	popHeadImgDia = new Dialog(this);    	
    	//加载样式
    	popHeadImgDia.setContentView(R.layout.pop_view_headimg_two_button);
    	//设置标题
    	popHeadImgDia.setTitle("选择头像");
    	Window dialogWindow = popHeadImgDia.getWindow();
	    WindowManager m = getWindowManager();
	    Display d = m.getDefaultDisplay(); 	    
	    WindowManager.LayoutParams lp = dialogWindow.getAttributes(); 

	    dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);  
	    // The dialog takes 90% of the screen width, e.g. 1080 px gives 972 px.
	    lp.width = (int) (d.getWidth() * 0.9);
	    
	    lp.alpha = 0.8f;   
	    dialogWindow.setAttributes(lp); 
	    
		popHeadImgDia.show();
	    LayoutInflater inflater = dialogWindow.getLayoutInflater();
	    View view2=inflater.inflate(R.layout.list_item_gridview_row, null);
	    View tTextTextView = view2.findViewById(R.id.gridview_itemText);
	    tTextTextView.setVisibility(View.GONE);
	    ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
	    // One map per avatar, holding the drawable id from getHeadImgIndex(i) under "itemImage",
	    // which SimpleAdapter binds to gridview_itemImage in each cell.
	    for(int i=0;i<gvNum;i++){
	  	  HashMap<String, Object> map = new HashMap<String, Object>();
	  	  map.put("itemImage", locapplication.getHeadImgIndex(i));
	  	  lstImageItem.add(map);
	    }
	    gvHeadImg = (GridView) dialogWindow.findViewById(R.id.id_pop_acc_head_img_lsit);// 获得GridView对象
	    SimpleAdapter gvHeadImgAdapter=new SimpleAdapter(this, lstImageItem, R.layout.list_item_gridview_row,
	                                            new String[] {"itemImage"}, 
	                                            new int[] {R.id.gridview_itemImage});
	    gvHeadImg.setAdapter(gvHeadImgAdapter);
	    gvHeadImg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        		// The grid position is the avatar index. The choice takes effect on tap, so Cancel
        		// and OK both only close the dialog and the selection is kept either way.
        		curHeadImg = arg2;
        		headImg.setImageResource(locapplication.getHeadImgIndex(arg2));
            }
        });
	    
	    Button btnAccInfoCancel = (Button)dialogWindow.findViewById(R.id.id_pop_acc_headimg_pwd_btn_cancel);
    	Button btnAccInfoOk = (Button)dialogWindow.findViewById(R.id.id_pop_acc_headimg_pwd_btn_ok);
    	  	
		btnAccInfoCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				popHeadImgDia.cancel();
			}
		});
		
		btnAccInfoOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popHeadImgDia.dismiss();
			}
		});	   
    }

	@Override
	public void onBackPressed() {
		// The hardware back key goes through the back button handler, so pending requests are
		// cancelled here too.
		btnBack.performClick();
	}
	
	/********************************************
	 * 获取母账号的所有子账号信息
	 * @param userid
	 ********************************************/
	private void getChildUser(String userid){
		// If the application's copy is empty, the stored preference value is used and written
		// back, so later calls skip the lookup; addSubaccount does the same.
		String serverIp = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		if(Utils.StringIsEmpty(serverIp)){
			serverIp = PreferenceUtil.getInstance(this).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		if(Utils.StringIsEmpty(imei)){
			imei = PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		
		// Query parameters that Utils.Map2String appends to the action URL; no request body is
		// sent for this lookup.
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");		
		map.put("userid", userid);
		map.put("imei", imei);
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIp + "/selectChildUserApp.action");
		buffer.append(Utils.Map2String(map));
		String serverIP = buffer.toString();

		NetSearchChildUserApp request = new NetSearchChildUserApp(
				serverIP,
				null,
				new Response.Listener<ResponseSearchChildUserApp>() {
					@Override
					public void onResponse(ResponseSearchChildUserApp response) {
						// Status "1" rebuilds the list. "-1" and "11" show the server's message
						// and close the screen. Any other status empties the list and shows the
						// message.
						if("1".equalsIgnoreCase(response.getStatus())){
							
							List<ResponseSearchChildUserApp.ChildUser> list = response.getChildUserList();
							// E.g. a response with two children sets memberNum to 3.
							memberNum = list.size() + 1;	
							
							accountSubaccountList.clear();
							//默认子账号第一个是母账号信息
							LocShareInfo user = new LocShareInfo();
							user.setUserid(locapplication.getResponseUserinfo().getUserid());
							user.setNikename(locapplication.getResponseUserinfo().getNikename());
							user.setChecked(true);
							accountSubaccountList.add(user);
							for(int i=0;i<list.size();i++){
								LocShareInfo user1 = new LocShareInfo();
								user1.setUserid(list.get(i).getUserid());
								user1.setNikename(list.get(i).getNikename());
								
								accountSubaccountList.add(user1);
							}
							
							Message m =new Message();
							m.what = REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL;
							mHandler.sendMessage(m);
							
						}else if("-1".equalsIgnoreCase(response.getStatus())){
							Toast.makeText(AccountAddSubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();
						}else if("11".equalsIgnoreCase(response.getStatus())){
							Toast.makeText(AccountAddSubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();	
							
							finish();
						}else {
							// The list is left empty but the success message is still sent, so the
							// add button becomes clickable with no parent row to share with.
							accountSubaccountList.clear();
							
							Message m =new Message();
							m.what = REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL;
							mHandler.sendMessage(m);
							
							Toast.makeText(AccountAddSubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();	
						}							
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(AccountAddSubaccountActivity.this, 
								"获取所有子账号信息:"+getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();		
						
						// On a network error the failure case hides the progress bar but does not
						// re-enable the add button.
						Message m =new Message();
						m.what = REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_FAILED;
						mHandler.sendMessage(m);
					}
				});
		
		// Initial 3000 ms timeout with 2 retries. A backoff multiplier of 1.0 doubles the timeout
		// each retry, giving attempts of 3 s, 6 s and 12 s.
		RetryPolicy policy = new DefaultRetryPolicy(3*1000, 2, 1.0f);
		request.setRetryPolicy(policy);
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
	}
	
	
	/********************************************
	 * 调用接口添加子账号
	 * @param userid
	 * @param utel
	 * @param nikename
	 * @param pwd
	 * @param userarray
	 ********************************************/
	private void addSubaccount(String userid, String utel, String nikename, String pwd, String userarray) {
		String serverIp = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		if(Utils.StringIsEmpty(serverIp)){
			serverIp = PreferenceUtil.getInstance(this).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		if(Utils.StringIsEmpty(imei)){
			imei = PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
			
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		// The nickname is URL-encoded because it travels in the query string and may contain
		// non-ASCII text; other parameters are not encoded here.
		String name = URLEncoder.encode(nikename);
		map.put("nikename", name);
		map.put("userarray", userarray);
		map.put("imei", imei);
		// The avatar is sent as its grid index, e.g. "4" for the fifth picture.
		map.put("head", String.valueOf(curHeadImg));
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIp + "/addMonitorUserApp.action");
		buffer.append(Utils.Map2String(map));	
		String serverIP = buffer.toString();

		Map<String, String> body = new HashMap<String, String>();
		// The password goes in the request body map rather than the URL; the add request keeps
		// Volley's default retry policy.
		body.put("pwd", pwd);
		NetAddSubAccApp request = new NetAddSubAccApp(
				serverIP,
				body,
				new Response.Listener<ResponseAddSubAccApp>() {
					@Override
					public void onResponse(ResponseAddSubAccApp response) {
						if("1".equalsIgnoreCase(response.getStatus())){
							// The trimmed nickname and the avatar index are recorded under
							// memberNum, which counts the parent plus the children loaded earlier.
							locapplication.updateNikeName(memberNum, editNikename.getText().toString().trim());
							locapplication.updateHeadImg(memberNum, String.valueOf(curHeadImg));
							
							dlgAddSubSuccess(response.getDescribe(), response.getDetail());
						}else if("-1".equalsIgnoreCase(response.getStatus())){
							Toast.makeText(AccountAddSubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
							finish();
						}else if("11".equalsIgnoreCase(response.getStatus())){
							Toast.makeText(AccountAddSubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();	
							
							finish();
						}else {
							Toast.makeText(AccountAddSubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();		
						}	
						
						// Re-enabled after every server answer, including the branches that finish
						// the activity.
						btnAddSubaccount.setClickable(true);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(AccountAddSubaccountActivity.this, 
								getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();		
						
						btnAddSubaccount.setClickable(true);
					}
				});
		
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
	}
	
	/*****************************************************************************************************
	 * 根据子项计算ListView的高度
	 *****************************************************************************************************/
	private void setListViewHeightBasedOnChildren(ListView listView) {

		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();

		// Without an adapter the list keeps its current height.
		if (listAdapter != null) {

			int totalHeight = 0;

			for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目

				// Each row is built fresh with no recycled view; measure(0, 0) measures it with
				// unspecified size so its natural height is obtained.
				View listItem = listAdapter.getView(i, null, listView);

				listItem.measure(0, 0); // 计算子项View 的宽高

				totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度

			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();

			// Dividers sit only between rows. E.g. three 60 px rows with 2 px dividers give 180 +
			// 2×2 = 184 px, and max(…, 0) keeps an empty list at 0.
			params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));// listView.getDividerHeight()获取子项间分隔符占用的高度

			// params.height最后得到整个ListView完整显示需要的高度

			ViewGroup.MarginLayoutParams  mlp = (ViewGroup.MarginLayoutParams) params;
			// Margins are in raw pixels, 10 on each side, applied with the new height in one
			// setLayoutParams call.
			mlp.setMargins(10, 10, 10, 10);//左上右下边距
			listView.setLayoutParams(params);

		}

	}
	
	/************************************************************************************************************

	 消息处理

	 ***********************************************************************************************************/

	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The handler is created at field initialisation on the main thread, so these cases
			// run on the UI thread after the Volley callbacks post their messages.
			switch (msg.what){



			case REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL:
				accountSubaccountAdapter.notifyDataSetChanged();
				
				// Unlocks the add button that onCreate made unclickable.
				btnAddSubaccount.setClickable(true);
				
				locationShareProgressBar.setVisibility(View.GONE);		
				setListViewHeightBasedOnChildren(locShareListView);
				break;
			case REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_FAILED:
				accountSubaccountAdapter.notifyDataSetChanged();
				
				// Writes the network error text into the empty-list view; the add button stays
				// unclickable.
				subaccountEmptyListTextView.setText(R.string.net_error);
				locationShareProgressBar.setVisibility(View.GONE);		
				setListViewHeightBasedOnChildren(locShareListView);
				break;

			case ADD_SUB_MEMBER_SUCCESS:
				// Reuses the back button logic, cancelling tagged requests and finishing the
				// activity.
				btnBack.performClick();
				break;
			default:
				break;}
			super.handleMessage(msg);
		}
	};

	
	//********************OK按钮监听
	/*****************************
	 * 添加子账号按钮OK的监听器
	 * 
	 ****************************/
	private View.OnClickListener addSubBtn = new View.OnClickListener() {
		public void onClick(View v) {
			// The two password fields are compared exactly, without trimming; a mismatch only
			// shows a toast and sends nothing.
			if(editPassword.getText().toString().equals(editPasswordConfirm.getText().toString())){
				StringBuffer locShareArray = new StringBuffer();
				for(int i=0;i<accountSubaccountList.size();i++){
					LocShareInfo info = accountSubaccountList.get(i);
					// Only checked rows are shared. E.g. checked ids 100 and 205 build ",100,205",
					// and substring(1) yields "100,205".
					if (info.isChecked()) {//只分享给勾选的成员
						locShareArray.append("," + info.getUserid());
					}
				}
				
				//去逗号
				String locShare;
				if (locShareArray.length() > 0){
					locShare = locShareArray.substring(1);
				}else{
					// With nothing checked an empty userarray is sent.
					locShare = "";
				}
				Log.w("AccountAddSub", locShare);
				// 获取用户信息
				String utel = "";
				String nikename = editNikename.getText().toString();
				String pwd = editPassword.getText().toString();
				// Blocks repeat submissions until one of the add request's callbacks re-enables
				// it.
				btnAddSubaccount.setClickable(false);//请求返回后再启用
				addSubaccount(locapplication.getResponseUserinfo().getUserid(), utel, nikename, pwd, locShare);
			}else{
				Toast.makeText(AccountAddSubaccountActivity.this, R.string.account_add_subaccount_pwd_confirmpwd_incorrect, Toast.LENGTH_LONG).show();
			}
		} 
	};
	
	/**
	 * Shows the server's success text in a dialog that cannot be cancelled, so only its OK button
	 * leaves it.
	 */
	private void dlgAddSubSuccess(String describe, final String detail){
		
    	//首先创建一个Dialog对象
    	final Dialog popDia = new Dialog(this);    	
    	//加载样式
		popDia.setContentView(R.layout.popup_dialog_one_button);
    	//设置标题
		popDia.setTitle("提示");
		
		Window dialogWindow = popDia.getWindow();
	    WindowManager m = getWindowManager();
	    Display d = m.getDefaultDisplay();  //为获取屏幕宽、高        
	    WindowManager.LayoutParams lp = dialogWindow.getAttributes(); //获取对话框当前的参数值
	    dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);  
	    // Same 90% width rule as the avatar picker, at a slightly higher transparency.
	    lp.width = (int) (d.getWidth() * 0.9); 
	    
	    lp.alpha = 0.7f;   
	    dialogWindow.setAttributes(lp); 
	    
	    //不可取消
	    popDia.setCancelable(false);
	    
		popDia.show();
		
		TextView tView = (TextView)dialogWindow.findViewById(R.id.dialog_title);
		tView.setText(describe);
		
		Button btOk = (Button) dialogWindow.findViewById(R.id.id_hint_msg_btn);
		
		btOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popDia.dismiss();
				// The message is handled later on the main thread, so the SMS intent below starts
				// before the handler closes this screen.
				Message m =new Message();
				m.what = ADD_SUB_MEMBER_SUCCESS;
				mHandler.sendMessage(m);
				//跳转到短信
				Uri smsToUri = Uri.parse("smsto:");   
				Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
				intent.putExtra("sms_body", detail);  
				startActivity(intent); 
			}
		});
    }
}
