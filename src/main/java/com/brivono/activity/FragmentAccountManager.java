/*
 * Shows a family account as a grid: the administrator first, then each member returned by the
 * server, then an add-member tile and a view-devices tile. Every onResume sends two Volley
 * requests in parallel, one for the member list and one for all members. The member-list response
 * rebuilds lstImageItem, which backs the grid's SimpleAdapter, and a Handler message then asks the
 * adapter to redraw. Taps open an activity chosen by tile position, while a long press on a member
 * asks for confirmation and calls the delete endpoint, whose success sends the same two requests
 * again. Requests carry TAG so onDetach can cancel them, and a "-1" status from any endpoint
 * clears the saved login, opens LoginActivity and stops the background service.
 */
package com.brivono.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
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
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.date.UserIdAndPasswordInfo;
import com.brivono.process.NetCommonResponse;
import com.brivono.process.NetSearchChildUserApp;
import com.brivono.process.ResponseCommon;
import com.brivono.process.ResponseSearchChildUserApp;
import com.brivono.process.ResponseSearchChildUserApp.ChildUser;
import com.brivono.util.MD5;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;
import com.brivono.widget.PopupDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentAccountManager extends Fragment{
	
	private static final String TAG = "FragmentAccountManager";
	private LocationApplication locapplication;
	
	private ProgressBar subAccountProgressBar;
	
	private GridView mGridView;							//账号管理GridView
	/**
	 * Position of the add-member tile, which is also the count of admin plus member tiles; the
	 * view-devices tile sits right after it. With three members it is 4, so positions 0 to 3 are
	 * people, 4 adds and 5 shows devices.
	 */
	private int mGridViewNum = 0;						//账号管理GridView设置元素数量
	 
	/**
	 * Backing list of the grid adapter; each map holds an "itemImage" drawable id and an
	 * "itemText" label, the keys bound in onCreateView. It is changed in place and never replaced,
	 * so the adapter built once keeps seeing updates.
	 */
	ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();  //设置GridView每一列的数据
	SimpleAdapter gvsimpleAdapter;						//GridView布局管理器
	
	/**
	 * Member i here is drawn at grid position i + 1, because position 0 is the administrator; the
	 * tap and long-press handlers rely on this offset.
	 */
	private List<ChildUser> accountSubaccountList;  	//查询子账号信息返回列表（不包含管理员信息）
	
	/**
	 * Order must match imagesEnd and the tap mapping: index 0 becomes the add tile at mGridViewNum
	 * and index 1 the devices tile at mGridViewNum + 1.
	 */
	private String[] textsEnd =							//末尾设置项的文字说明
    {
		"增加成员",
		"查看设备"
    };
	private static final int[] imagesEnd = 				//末尾设置项的图片
    {
		R.drawable.accmagadd, 
		R.drawable.accmaghardware
    }; 
	
	private PopupDialog popDelDialog;   				//删除子账号对话框组建
	
	/**
	 * Set on long press and read when the confirm button fires, so the dialog deletes the member
	 * that was pressed.
	 */
	private String delChildUserid = null;				//待删除的子账号UserId
	
	/**
	 * Number read from the last character of the pressed member's user id; after a successful
	 * delete it selects which locally stored head image and nickname to drop.
	 */
	private int delIndex = 1;
	
	/**
	 * Member count from the last successful list fetch.
	 */
	private int memberNum = 1;
	
	private static final int REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL = 5;  //设置子账号列表成功
	private static final int REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_FAILED = 6;       //设置子账号列表失败
	
	private static final int REFRESH_DEL_CHILD_USER_SUCCESSFUL = 2;							 				//删除子账号成功
	
	private static final int REFRESH_ACCOUNT_DEVACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL = 51;  //设置子账号绑定设备列表成功
	private static final int REFRESH_ACCOUNT_DEVACCOUNT_LISTVIEW_ADAPTER_FAILED = 61;      //设置子账号绑定设备列表失败
	private static final int REFRESH_DEL_CHILD_DEV_SUCCESSFUL = 21;
	
	/**
	 * Created on the thread that builds the fragment, so the adapter refresh runs there. Both list
	 * codes only redraw the grid from lstImageItem as it stands.
	 */
	Handler mHandler = new Handler(){

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL:
            	if(gvsimpleAdapter!=null){
            		gvsimpleAdapter.notifyDataSetChanged();
            	}
          	  break;
            case REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_FAILED:
	           	  if(gvsimpleAdapter!=null){
	           		 gvsimpleAdapter.notifyDataSetChanged();
	           	  }
           	  break;
            case REFRESH_DEL_CHILD_USER_SUCCESSFUL:
            	// After a delete, reload the member list and the all-member data with the same ids
            	// onResume uses: user id from the login info and password from preferences.
            	getChildUser(locapplication.getResponseUserinfo().getUserid());
            	PreferenceUtil pre = PreferenceUtil.getInstance(getActivity());
            	UserIdAndPasswordInfo info = pre.getUserId();
            	getAllMember(info.getUserid(),info.getUserPassword());
         	  break;
            }
            super.handleMessage(msg);
        }
		
	};
	
	static FragmentAccountManager newInstance(int num) {
		FragmentAccountManager f = new FragmentAccountManager();
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Cleared in onDetach; the response callbacks check it for null before showing toasts.
		locapplication = LocationApplication.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_map_account_manager, container,
				false);
		subAccountProgressBar = (ProgressBar)view.findViewById(R.id.id_acc_manager_bar);
		mGridView = (GridView)view.findViewById(R.id.id_account_manager_gridView);
		// Bound to lstImageItem by reference, so later edits to that list show after
		// notifyDataSetChanged; the two key names must match those put in each map.
		gvsimpleAdapter = new SimpleAdapter(locapplication.getApplicationContext(), lstImageItem,//数据源
	          R.layout.list_item_gridview_row,//显示布局（gridview_row.xml）
	          new String[] {"itemImage","itemText"},
	          new int[] {R.id.gridview_itemImage,R.id.gridview_itemText}); 		
		mGridView.setAdapter(gvsimpleAdapter);
		
		mGridView.setOnItemClickListener(new gvItemClickListener());			//设置子账号点击监听
		mGridView.setOnItemLongClickListener(new gvItemLongClickListtener());	//设置长按子账号响应，删除该账号
		return view;
	}
	
	/**
	 * Informational dialog whose only button closes it. It replaces popDelDialog, the field the
	 * long-press delete dialog also uses.
	 */
	private void showOneButtonDialog(String meg){
		popDelDialog = new PopupDialog(getActivity());
		RelativeLayout layout = (RelativeLayout) ((LayoutInflater) getActivity()
	      .getSystemService(getActivity().LAYOUT_INFLATER_SERVICE)).inflate(
	              R.layout.popup_view_message_one_button, null);
	    popDelDialog.setDialogView(layout);
	    popDelDialog.setDialogTitle(R.string.dialog_title_hint);
	    
	    TextView message = (TextView) layout.findViewById(R.id.id_account_del_childuser_message);
	    message.setText(meg);
	    TextView btnDelOk = (TextView) layout.findViewById(R.id.id_account_del_childuser_ok);
	    btnDelOk.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	            popDelDialog.dismiss();
	        }
	    });
	    
	    popDelDialog.show();
	}
	
	/**
	 * Confirm-or-cancel dialog; confirming closes it and opens VipServiceActivity, cancelling only
	 * closes it.
	 */
	private void showTwoButtonDialog(String msg){
		popDelDialog = new PopupDialog(getActivity());
		RelativeLayout layout = (RelativeLayout) ((LayoutInflater) getActivity()
	      .getSystemService(getActivity().LAYOUT_INFLATER_SERVICE)).inflate(
	              R.layout.popup_view_message_two_button, null);
	    popDelDialog.setDialogView(layout);
	    popDelDialog.setDialogTitle(R.string.dialog_title_hint);
	    
	    TextView message = (TextView) layout.findViewById(R.id.id_account_del_childuser_message);
	    message.setText(msg);
	    TextView btnDelOk = (TextView) layout.findViewById(R.id.id_account_del_childuser_ok);
	    TextView btnDelCancel = (TextView) layout.findViewById(R.id.id_account_del_childuser_cancel);
	    btnDelOk.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	            popDelDialog.dismiss();
	            Intent intent = new Intent();
				intent.setClass(getActivity(),VipServiceActivity.class);
				startActivity(intent);	
	        }
	    });
	    btnDelCancel.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	            popDelDialog.dismiss();
	        }
	    });
	    popDelDialog.show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		if(accountSubaccountList==null){//重新开始时保留列表，格子仍显示这些成员
			accountSubaccountList = new ArrayList<ResponseSearchChildUserApp.ChildUser>();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws whatever is already in lstImageItem before the fresh request returns, so the
		// grid keeps its last contents while loading.
		gvsimpleAdapter.notifyDataSetChanged();
		subAccountProgressBar.setVisibility(View.VISIBLE);
		// Both requests go out at once with no ordering between them; the progress bar is hidden
		// by the member-list callbacks.
		getChildUser(locapplication.getResponseUserinfo().getUserid());
		PreferenceUtil pre = PreferenceUtil.getInstance(getActivity());
    	UserIdAndPasswordInfo info = pre.getUserId();
    	getAllMember(info.getUserid(),info.getUserPassword());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cancels every request still queued under TAG; Volley does not deliver responses of
		// cancelled requests, so their callbacks do not run after the fragment detaches.
		locapplication.reqQueue.cancelAll(TAG);
		locapplication = null;
	}
	
	private void getChildUser(String userid){
		String serverIp = locapplication.getSeverIP();
		// Falls back to the stored server address and IMEI when the application has none, and
		// writes them back so later requests skip the preference read.
		if(Utils.StringIsEmpty(serverIp)){
			PreferenceUtil pre = PreferenceUtil.getInstance(getActivity());
			serverIp = pre.getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		
		String imei = locapplication.getIMEI();
		if(Utils.StringIsEmpty(imei)){
			PreferenceUtil pre = PreferenceUtil.getInstance(getActivity());
			imei = pre.getPhoneImei();
			locapplication.setIMEI(imei);
		}
		Map<String,String> map=new HashMap<String,String>();
		map.put("output", "xml");
        map.put("userid", userid);
		map.put("imei",imei);      
		
		StringBuffer buffer = new StringBuffer();
		// The query string built by Map2String is appended straight after the action path.
		buffer.append(serverIp+"/selectChildUserApp.action");
		buffer.append(Utils.Map2String(map));
		String serverIP = buffer.toString();
		NetSearchChildUserApp request = new NetSearchChildUserApp(
				serverIP, null,
				new Response.Listener<ResponseSearchChildUserApp>() {
					@Override
					public void onResponse(
							ResponseSearchChildUserApp response) {
						// Status "1" is the only path that rebuilds the grid; "-1" and "11" send
						// the user to login, and any other status clears the members but keeps the
						// fixed tiles.
						if("1".equalsIgnoreCase(response.getStatus()))
						{
							locapplication.allmemberRefrehTag = true;
							subAccountProgressBar.setVisibility(View.GONE);
							List<ChildUser> list = response.getChildUserList();
							// Both lists are cleared and refilled in the same pass, so
							// lstImageItem position i + 1 and accountSubaccountList index i name
							// the same member.
							if(list!=null && accountSubaccountList!=null){
								accountSubaccountList.clear();
								if(lstImageItem!=null){
									lstImageItem.clear();
								}
								memberNum = list.size();
								// The admin goes in first so it lands at position 0 ahead of the
								// members.
								addAdminInfo();
								for (int i = 0; i < list.size(); i++) {
									ChildUser user = list.get(i); 
									accountSubaccountList.add(user);
									//划入GridView设置项
									HashMap<String,Object> map = new HashMap<String,Object>();
									int indexhead = 0;
									String headString = user.getHeadImg();
									// An empty head-image value falls back to index 0; otherwise
									// the string is read as a decimal number and the application
									// maps it to a drawable.
									if(!Utils.StringIsEmpty(headString)){
										indexhead = Integer.valueOf(headString).intValue();
									}
									
									map.put("itemImage", locapplication.getHeadImgmenuIndex(indexhead));
									map.put("itemText", user.getNikename());
									lstImageItem.add(map);
								}
								// The two fixed tiles close the list. Example: with two members
								// the list holds five entries, admin, two members, add and
								// devices, and mGridViewNum becomes 3.
								for (int i = 0; i < 2; i++) {
									HashMap<String,Object> map = new HashMap<String,Object>();
									map.put("itemImage", imagesEnd[i]);
									map.put("itemText", textsEnd[i]);
									lstImageItem.add(map);
								}
								mGridViewNum = memberNum + 1;
								Message m = new Message();
					    	    m.what = REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL;
								mHandler.sendMessage(m);
							}
						}else if("-1".equalsIgnoreCase(response.getStatus())){
							if(locapplication!=null){
								Toast.makeText(locapplication.getApplicationContext(), "获取所有成员信息:"+response.getDescribe(),Toast.LENGTH_LONG).show();
						    }
							//清除掉
							PreferenceUtil.getInstance(getActivity()).clearUserIdInfo();
							//跳转到登录页面
							Intent intent = new Intent();
							intent.setClass(getActivity(),LoginActivity.class);
							startActivity(intent); 
							
							Intent intentService = new Intent();//退出后停止服务
				    		intentService.setAction("com.RequestInfo.SERVICE");
				    		getActivity().stopService(intentService);
						}else if("11".equalsIgnoreCase(response.getStatus())){
							if(locapplication!=null){
								Toast.makeText(locapplication.getApplicationContext(), "获取所有成员信息:"+response.getDescribe(),Toast.LENGTH_LONG).show();
						    }
							Intent intent = new Intent();
							intent.setClass(getActivity(),LoginActivity.class);
							startActivity(intent); 
						}else{
							if(accountSubaccountList!=null){
								subAccountProgressBar.setVisibility(View.GONE);
								accountSubaccountList.clear();
								if(mGridViewNum>0){//成员格子也去掉，只留管理员和末尾两项
									// Removes member tiles at positions 1 up to mGridViewNum - 1
									// and keeps the admin plus the two fixed tiles. Example: with
									// mGridViewNum 4 it drops positions 1 to 3, leaving three
									// entries, and mGridViewNum 1 puts the add tile at position 1.
									lstImageItem.subList(1, mGridViewNum).clear();
									mGridViewNum = 1;
								}
								Message m = new Message();
					    	    m.what = REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL;
					    	    mHandler.sendMessage(m);
					    	    //弹出提示
					    	    if(locapplication!=null){
									Toast.makeText(locapplication.getApplicationContext(), "获取所有成员信息:"+response.getDescribe(),Toast.LENGTH_LONG).show();
							    }
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Leaves the grid contents unchanged; the failure message only redraws
						// them.
						subAccountProgressBar.setVisibility(View.GONE);
						if(locapplication!=null){
							Toast.makeText(locapplication.getApplicationContext(),"获取所有成员信息:"+getResources().getString(R.string.net_error),Toast.LENGTH_LONG).show();
					    }
						Message m = new Message();
			    	    m.what = REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_FAILED;
			    	    mHandler.sendMessage(m);
					}
				});
		
		// Initial timeout 3000 ms with up to 2 retries; Volley adds the timeout times the
		// multiplier after each try, so the attempts wait 3000, 6000 and 12000 ms.
		RetryPolicy policy = new DefaultRetryPolicy(3000,
		        2, 1.0f);
		request.setRetryPolicy(policy);
		// The tag lets onDetach cancel this request.
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
	}
	
	private void delChildUser(String userid,String userarray){
		String serverIp = locapplication.getSeverIP();
		if(Utils.StringIsEmpty(serverIp)){
			PreferenceUtil pre = PreferenceUtil.getInstance(getActivity());
			serverIp = pre.getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		
		String imei = locapplication.getIMEI();
		if(Utils.StringIsEmpty(imei)){
			PreferenceUtil pre = PreferenceUtil.getInstance(getActivity());
			imei = pre.getPhoneImei();
			locapplication.setIMEI(imei);
		}
		Map<String,String> map=new HashMap<String,String>();
		map.put("output", "xml");
        map.put("userid", userid);
		map.put("userarray", userarray);
		map.put("imei",imei);      
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIp+"/deleteMonitorUserApp.action");
		buffer.append(Utils.Map2String(map));
		String serverIP = buffer.toString();
		NetCommonResponse request = new NetCommonResponse(
				serverIP, null,
				new Response.Listener<ResponseCommon>() {
					@Override
					public void onResponse(
							ResponseCommon response) {
						if("1".equalsIgnoreCase(response.getStatus()))
						{
							subAccountProgressBar.setVisibility(View.GONE);
			    	    	//删除保存的头像信息
			    	    	locapplication.delHeadImg(delIndex);
			    	    	locapplication.delNikeName(delIndex);
			    	    	
							Message m = Message.obtain();
							m.what = REFRESH_DEL_CHILD_USER_SUCCESSFUL;
							mHandler.sendMessage(m);
						}else if("-1".equalsIgnoreCase(response.getStatus())){
							if(locapplication!=null){
								Toast.makeText(locapplication.getApplicationContext(), "删除成员信息:"+response.getDescribe(),Toast.LENGTH_LONG).show();
						    }
							//清除掉
							PreferenceUtil.getInstance(getActivity()).clearUserIdInfo();
							//跳转到登录页面
							Intent intent = new Intent();
							intent.setClass(getActivity(),LoginActivity.class);
							startActivity(intent); 
							
							Intent intentService = new Intent();//退出后停止服务
				    		intentService.setAction("com.RequestInfo.SERVICE");
				    		getActivity().stopService(intentService);
						}else if("11".equalsIgnoreCase(response.getStatus())){
							if(locapplication!=null){
								Toast.makeText(locapplication.getApplicationContext(), "删除成员信息:"+response.getDescribe(),Toast.LENGTH_LONG).show();
						    }
							Intent intent = new Intent();
							intent.setClass(getActivity(),LoginActivity.class);
							startActivity(intent); 
						}else{
							// Any other status only shows the server's description; the grid is
							// left as it is.
							if(locapplication!=null){
								Toast.makeText(locapplication.getApplicationContext(), "删除成员信息:"+response.getDescribe(),Toast.LENGTH_LONG).show();
						    }
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network failure only shows a toast and does not reload.
						if(locapplication!=null){
							Toast.makeText(locapplication.getApplicationContext(), "删除成员信息:"+getResources().getString(R.string.net_error),Toast.LENGTH_LONG).show();
					    }
					}
				});
		
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
	}
	class gvItemClickListener implements OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			//跳转到详细信息界面
			Intent intent = new Intent();
			// Position mapping, e.g. with two members and mGridViewNum 3: 0 opens the admin page,
			// 1 and 2 edit members, 3 adds and 4 shows devices.
			if(arg2 == 0){//管理员
				intent.setClass(getActivity(),AccountMasteraccountActivity.class);
				startActivity(intent);
			}
			else if (arg2 == (mGridViewNum+1)) {//查看硬件
				intent.setClass(getActivity(),AccDevManagerActivity.class);
				startActivity(intent);	
			}
			else if(arg2 == mGridViewNum){//添加用户
				String dateType = locapplication.getResponseUserinfo().getDatatype();
				String validDate = locapplication.getResponseUserinfo().getValiddate();
				int subAccountListCnt = accountSubaccountList.size();
				// Datatype "1" with validdate other than "0" allows up to five members; datatype
				// "0", or "1" with validdate "0", allows one and offers the VIP purchase page; any
				// other combination blocks adding. Example: datatype "1", validdate "0" and one
				// member shows the two-button dialog and returns.
				if("1".equalsIgnoreCase(dateType)&&!"0".equalsIgnoreCase(validDate)){//valid user
					if(subAccountListCnt>=5){
						showOneButtonDialog("亲，最多只能添加5个家庭成员哦！");
						return;
					}
				}else if("0".equalsIgnoreCase(dateType)||("1".equalsIgnoreCase(dateType)&&"0".equalsIgnoreCase(validDate))){
					if(subAccountListCnt>=1){
						showTwoButtonDialog("亲，体验会员只能有1个家庭成员。\n进入“更多”->“购买会员服务”，充值成为会员！\n点击确定进入充值页面.");
						return;
					}
				}else{
					showOneButtonDialog("亲，添加成员出现问题，请稍后重试！");
					return;
				}
				intent.setClass(getActivity(),AccountAddSubaccountActivity.class);
				startActivity(intent);	
			}else{
				intent.setClass(getActivity(),AccountModifySubaccountActivity.class); 
				// arg2 - 1 undoes the admin offset; the member's user id, phone, nickname and head
				// image are passed to the edit screen.
				intent.putExtra("cuuserid", accountSubaccountList.get(arg2-1).getUserid());
				intent.putExtra("cuphone", accountSubaccountList.get(arg2-1).getTelephone());
				intent.putExtra("cunikename", accountSubaccountList.get(arg2-1).getNikename());
				intent.putExtra("headimg", accountSubaccountList.get(arg2-1).getHeadImg());
				startActivity(intent);
			}
		}
	};
	
	public class gvItemLongClickListtener implements 
	AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			// Only member tiles qualify; the admin at 0 and the fixed tiles after the members fall
			// outside 1 to size and return false, leaving the press unconsumed.
			if(arg2 >= 1 && arg2 <= accountSubaccountList.size()){
				delChildUserid = accountSubaccountList.get(arg2-1).getUserid(); //格子0是管理员，其后是成员
				// The last character of the user id is read as a decimal number; an id ending in
				// "3" gives delIndex 3.
				String strIndex = delChildUserid.substring(delChildUserid.length()-1);
				if(!Utils.StringIsEmpty(strIndex)){
					delIndex = Integer.valueOf(strIndex).intValue();
					popDelDialog = new PopupDialog(getActivity());
					RelativeLayout layout = (RelativeLayout) ((LayoutInflater) getActivity()
				      .getSystemService(getActivity().LAYOUT_INFLATER_SERVICE)).inflate(
				              R.layout.popup_view_message_two_button, null);
				    popDelDialog.setDialogView(layout);
				    popDelDialog.setDialogTitle(R.string.dialog_title_hint);
				    
				    TextView message = (TextView) layout.findViewById(R.id.id_account_del_childuser_message);
				    message.setText(R.string.account_del_childuser_dia_message);
				    TextView btnDelOk = (TextView) layout.findViewById(R.id.id_account_del_childuser_ok);
				    TextView btnDelCancel = (TextView) layout.findViewById(R.id.id_account_del_childuser_cancel);
				    btnDelOk.setOnClickListener(new OnClickListener() {
				        public void onClick(View v) {
				            popDelDialog.dismiss();
				            subAccountProgressBar.setVisibility(View.VISIBLE);
				            // Deletes using the admin's user id, with the stored delChildUserid
				            // sent as the userarray value.
				            delChildUser(locapplication.getResponseUserinfo().getUserid(),delChildUserid);
				        }
				    });
				    btnDelCancel.setOnClickListener(new OnClickListener() {
				        public void onClick(View v) {
				            popDelDialog.dismiss();
				        }
				    });
				    popDelDialog.show();
				    // Returning true consumes the long press so the tap handler does not also run.
				    return true;
				}
			}
			
			return false;
		}
		
	}
	
	/**
	 * 初始化数据
	 */
	private void init(){
		List<String> imglist = locapplication.readAllHeadImg();
		List<String> mAccMageList = locapplication.readNikeName();
		if(lstImageItem!=null){
			lstImageItem.clear();
		}
		// Rebuilds tiles from locally stored head images and nicknames rather than the server,
		// pairing them by index, so the image list must be at least as long as the name list. No
		// admin tile is added, so three names give five entries with the add tile at 3 and devices
		// at 4.
		mGridViewNum = mAccMageList.size();
		String[] texts = mAccMageList.toArray(new String[mGridViewNum]);
		for(int i=0;i<mGridViewNum;i++)  
	    {  
			String imgNum = imglist.get(i);
			int index = 0;
			if(!Utils.StringIsEmpty(imgNum)){
				index = Integer.parseInt(imgNum);
			}
	        HashMap<String,Object> map = new HashMap<String,Object>();
	        map.put("itemImage", locapplication.getHeadImgmenuIndex(index));//添加图像资源的ID  
	        map.put("itemText", texts[i]);           //按序号做ItemText  
	        lstImageItem.add(map);  
	    }  
	    
		//末尾设置项的标示图标
	    for(int i=0;i<2;i++)  
	    {  
	        HashMap<String,Object> map = new HashMap<String,Object>();
	        map.put("itemImage", imagesEnd[i]);//添加图像资源的ID  
	        map.put("itemText", textsEnd[i]);           //按序号做ItemText  
	        lstImageItem.add(map);  
	    } 
	    
	    
	}
	
	/**
	 * Appends the logged-in user's tile with the same head-image rule as members: an empty value
	 * means index 0.
	 */
	private void addAdminInfo(){
		LoginResponseUserInfo userInfo = locapplication.getResponseUserinfo();
		String headImg = userInfo.getHeadImg();
		int indexhead = 0;
		if(!Utils.StringIsEmpty(headImg)){
			indexhead = Integer.valueOf(headImg).intValue();
		}
		HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("itemImage", locapplication.getHeadImgmenuIndex(indexhead));//添加图像资源的ID  
        map.put("itemText", userInfo.getNikename());           //按序号做ItemText  
        lstImageItem.add(map); 
	}
	
	/**
	 * 获取所有成员信息，为显示用户昵称做准备
	 */
	private void getAllMember(String userid,String pwd){
		// Cleared before sending; a status "1" reply from this or the member-list request sets it
		// true again.
		locapplication.allmemberRefrehTag = false;
		String serverIp = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		
		if(Utils.StringIsEmpty(serverIp)){
			PreferenceUtil pre = PreferenceUtil.getInstance(getActivity());
			serverIp = pre.getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		if(Utils.StringIsEmpty(imei)){
			PreferenceUtil pre = PreferenceUtil.getInstance(getActivity());
			imei = pre.getPhoneImei();
			locapplication.setIMEI(imei);
		}
		
		String code = "100UTA000";
		// The password is hashed by MD5.getMD5Str and passed in the body map as pwd, not in the
		// query string.
		String md5Str = MD5.getMD5Str(pwd);
		
		Map<String,String> map=new HashMap<String,String>();
        map.put("output", "xml");
		map.put("userid", userid);
		map.put("imei",imei);
		map.put("code",code);
		map.put("issecurity", "1");
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIp+"/publicApp.action");
		buffer.append(Utils.Map2String(map));
		
		String serverIP = buffer.toString();
		Map<String, String> body = new HashMap<String, String>();
		body.put("pwd",md5Str);
		NetSearchChildUserApp request = new NetSearchChildUserApp(
				serverIP, body,
				new Response.Listener<ResponseSearchChildUserApp>() {
					@Override
					public void onResponse(
							ResponseSearchChildUserApp response) {
						if("1".equalsIgnoreCase(response.getStatus()))
						{
							locapplication.allmemberRefrehTag = true;
							List<ChildUser> list = response.getChildUserList();
							// Hands the returned list to the application as it stands; this
							// request does not touch the grid.
							locapplication.setAllMemberNum(list);
						}else if("-1".equalsIgnoreCase(response.getStatus())){
							if(locapplication!=null){
								Toast.makeText(getActivity(), response.getDescribe(),
										Toast.LENGTH_LONG).show();
							}
							//清除掉
							PreferenceUtil.getInstance(getActivity()).clearUserIdInfo();
							//跳转到登录页面
							Intent intent = new Intent();
							intent.setClass(getActivity(),LoginActivity.class);
							startActivity(intent); 
							
							Intent intentService = new Intent();//退出后停止服务
				    		intentService.setAction("com.RequestInfo.SERVICE");
				    		getActivity().stopService(intentService);
						}else{
							// There is no separate "11" branch here, so that status and any other
							// only show the server's description.
							Toast.makeText(getActivity(), response.getDescribe(),
									Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network failure shows a toast only.
						Toast.makeText(getActivity(),getResources().getString(R.string.net_error),
								Toast.LENGTH_LONG).show();
					}
				});
		
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
	}
}
