/*
 * Screen where the logged-in master account manages one member, who is identified by the cuuserid,
 * cuphone, cunikename and headimg intent extras; it shows that member's avatar and nickname above
 * a four-cell action grid. The avatar and three of the cells open dialogs, and the fourth cell
 * hands a prepared message to the SMS app. Each dialog's confirm button sends a Volley request
 * built from the cached server address, the IMEI and a query map. Status "1" dismisses the dialog
 * and updates local state where there is any; "-1" and "11" show the server text and close the
 * screen; any other status only shows the text. The location-share dialog reads
 * accountSubaccountList, which getChildUser fills in onCreate and getMonitedUserLocation marks
 * through mHandler, and every request carries TAG so the back button can cancel them together.
 */
package com.brivono.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.brivono.process.NetMonitorUserApp;
import com.brivono.process.NetSearchChildUserApp;
import com.brivono.process.ResponseCommon;
import com.brivono.process.ResponseMonitorUserApp;
import com.brivono.process.ResponseMonitorUserApp.MonitorUser;
import com.brivono.process.ResponseSearchChildUserApp;
import com.brivono.process.ResponseSearchChildUserApp.ChildUser;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;
import com.brivono.widget.LinearLayoutForListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountModifySubaccountActivity extends Activity {

	/**
	 * Tag set on every request this screen queues, so the back handler can drop all of them with a
	 * single cancelAll call.
	 */
	private static final String TAG = "AccountModifySubaccountActivity";
    /**
     * Application-wide holder of the logged-in user, the request queue, the server address, the
     * IMEI and cached member data; the code reads these from it at each use rather than copying
     * them.
     */
    private LocationApplication locapplication = null;
    
    private ImageView btnBack;
    private ImageView ivHead;
    /**
     * Shared by the nickname, password and location-share dialogs: opening any of them replaces
     * it, and the success callbacks of their requests dismiss whatever dialog it holds at that
     * moment.
     */
    private Dialog popDia;
    /**
     * Kept separate from popDia so that the avatar request's success path closes only the avatar
     * picker.
     */
    private Dialog popHeadImgDia;
    private Button btnModifyInfo;
	private ImageView headImg;
    /**
     * Assigned when the nickname dialog opens; the non-success branch of setModifyPhoneAndNikename
     * writes the last accepted nickname back into it.
     */
    private EditText editModifyInfoNikename;
    private EditText editModifyPwdNewPwd;
    private EditText editModifyPwdConfirmNewPwd;
    
    private Button btnLocShare;
    /**
     * Row container of the location-share dialog; the confirm handler reads checkbox state by
     * child position, so row i must stay aligned with entry i of accountSubaccountList.
     */
    private LinearLayoutForListView locShareListView;
    private ProgressBar locationShareProgressBar;
    private TextView subaccountEmptyListTextView;
    
    private TextView txtTitle;
	private TextView locShareTitle;
	private TextView txtModifyInfoUserid;
    private TextView txtSubAccount;
	private TextView txtSubNike;
	private GridView mGridView;
	private GridView gvHeadImg;
	
	private SimpleAdapter gvsimpleAdapter;
	/**
	 * Created only when the location-share dialog opens, so it is null until then; handler
	 * messages 6 and 7 check for that before refreshing.
	 */
	private LocShareSubaccountLinearViewAdapter accountSubaccountAdapter;
	
	/**
	 * Number of action cells; onCreate indexes texts and images up to this count, so it must not
	 * exceed either array's length.
	 */
	private int mGridViewNum = 4;
	/**
	 * Cell labels in grid order; the click listener switches on these same positions 0 to 3, so
	 * reordering this array means reordering that switch and images too.
	 */
	private String[] texts = new String[] {"修改昵称", "修改密码", "谁能看到Ta位置", "提醒该成员登录"};
	private static final int[] images = {R.drawable.accdevinfo, R.drawable.accinfopwd, R.drawable.accdevshare, R.drawable.acctiploginimg};
	/**
	 * Default number of avatar choices, replaced in onCreate by the application's headImgNum
	 * before the picker can open.
	 */
	private int gvNum = 18;
	/**
	 * Position last tapped in the avatar picker, sent as the head value and stored locally on
	 * success; it starts at 0 and is not loaded from the member's current avatar, so confirming
	 * without a tap sends 0.
	 */
	private int curHeadImg = 0;
	
	private String cuuserid;
	private String cuPhone;
	private String cuNikename;
	private String headImgindex;
	private String newPhone;
	/**
	 * These hold the values typed into the dialogs until the response arrives, because the
	 * callbacks run later and read these fields rather than the dialog views.
	 */
	private String newNikename;
	private String newPassword;
	
	/**
	 * Candidates for the location-share dialog: the master account first, then each child the
	 * server returns except the member being edited; getMonitedUserLocation sets each entry's
	 * checked flag.
	 */
	private List<LocShareInfo> accountSubaccountList= new ArrayList<LocShareInfo>();
    /**
     * Backing data for the action grid, one map per cell whose itemImage and itemText keys match
     * the SimpleAdapter mapping below.
     */
    private ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String,Object>>();
    
    /**
     * Last digit of cuuserid, used as the key when the application's cached nickname and avatar
     * for this member are updated; a cuuserid of "1003" gives 3.
     */
    private int index = 0;
    
    /**
     * Disables the button before sending so repeated taps cannot queue duplicate requests; the
     * failure and error callbacks of setModifyPhoneAndNikename enable it again.
     */
    private OnClickListener modifyInfo = new OnClickListener() {
		@Override
		public void onClick(View v) {
			btnModifyInfo.setEnabled(false);
			newNikename = editModifyInfoNikename.getText().toString();
			setModifyPhoneAndNikename(locapplication.getResponseUserinfo().getUserid(), cuuserid, "", newNikename);
		}
	};
    
    //昵称输入框有内容时才允许提交
    private TextWatcher mModifyInfoWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Checks the field's raw length rather than trimmed text, so a field holding only
			// spaces still enables the button; the dialog's own OK handler trims the text and
			// refuses that case.
			if (editModifyInfoNikename.length() > 0) {
				btnModifyInfo.setEnabled(true);
			} else {
				btnModifyInfo.setEnabled(false);
			}
		}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_master_account_manager);
        
        // The four extras describe the member being edited; every request below sends cuuserid,
        // and a missing headimg leaves the avatar at index 0.
        cuuserid = getIntent().getStringExtra("cuuserid");
        cuPhone = getIntent().getStringExtra("cuphone");
        cuNikename = getIntent().getStringExtra("cunikename");
        headImgindex = getIntent().getStringExtra("headimg");
        if (!Utils.StringIsEmpty(cuuserid)) {
		    // Parses only the final character, so "1005" yields 5; a last character that is not a
		    // digit makes Integer.valueOf throw a NumberFormatException here.
		    index = Integer.valueOf(cuuserid.substring(cuuserid.length() - 1));
        }
        int indexHeadImg = 0;
		if (!Utils.StringIsEmpty(headImgindex)) {
	        // Must be a decimal string; "7" selects avatar 7 through the application's
	        // getHeadImgIndex.
	        indexHeadImg = Integer.valueOf(headImgindex);
		}
		
        locapplication = LocationApplication.getInstance();
        // Sizes the picker from the application's avatar count so picker positions and
        // getHeadImgIndex share one range.
        gvNum = locapplication.headImgNum;
        
        btnBack = (ImageView)this.findViewById(R.id.id_activity_title_header_back);
        txtTitle = (TextView)this.findViewById(R.id.id_activity_title_header_title_txt);
        
        btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancels every pending request tagged TAG first, so no late callback touches the
				// dialogs or views of a finished activity.
				locapplication.reqQueue.cancelAll(TAG);
				finish();
			}
		});
        
        txtTitle.setText(getString(R.string.account_modify_sub_account));
        headImg = (ImageView)this.findViewById(R.id.id_account_icon_imageview_small);
        txtSubAccount = (TextView)this.findViewById(R.id.id_account_icon_imageview_text_type);
        txtSubNike = (TextView)this.findViewById(R.id.id_account_icon_imageview_text_nike);
        mGridView = (GridView)this.findViewById(R.id.id_account_comtent_modify_info_area_gridview);
        
        // Without a logged-in user there is no master userid for the requests, so the screen
        // redirects to LoginWaitActivity and returns before any listener or request is set up.
        LoginResponseUserInfo userInfo = locapplication.getResponseUserinfo();
        if (userInfo == null) {
			Intent intent = new Intent();
			intent.setClass(this, LoginWaitActivity.class);
			startActivity(intent);
        	finish();
        	return;
        }
        
        headImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgselectHeadImg();
			}
		});
		headImg.setImageResource(locapplication.getHeadImgIndex(indexHeadImg));
		txtSubAccount.setText(getString(R.string.account_sub_account));
        txtSubNike.setText(cuNikename);

        //生成动态数组。加入数据
        for(int i=0;i<mGridViewNum;i++)
        {
             // One map per action cell, built from the parallel texts and images arrays.
             HashMap<String, Object> map = new HashMap<String, Object>();
             map.put("itemImage", images[i]);
             map.put("itemText", texts[i]);
             lstImageItem.add(map);
        }
        //生成适配器的Item和动态数组对应的元素
        gvsimpleAdapter = new SimpleAdapter(locapplication.getApplicationContext(),
        		lstImageItem,//数据来源
        		R.layout.list_item_gridview_row,//每一项的XML布局

        		//动态数组与ImageItem对应的子项        
        		new String[] {"itemImage", "itemText"}, 
        		
        		//每一项布局里的一个ImageView和一个TextView ID
        		new int[] {R.id.gridview_itemImage,R.id.gridview_itemText});
        		 
        //设置适配器
        mGridView.setAdapter(gvsimpleAdapter);
        
        mGridView.setOnItemClickListener(new gvItemClickListener());
        
        // Loads the member list right away so accountSubaccountList is ready before the
        // location-share dialog can open; that dialog only refreshes the checked flags.
        getChildUser(userInfo.getUserid());
        
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public void onBackPressed() {
		// Routes the system back key through the header back button so pending requests are
		// cancelled the same way.
		btnBack.performClick();
	}

	/**
	 * Opens the nickname dialog at 90% of the screen width; userid is the acting master account,
	 * while cuuserid names the member whose nickname changes.
	 */
	public void dlgModifyNikeShow(final String userid) {
		popDia = new Dialog(this);
		popDia.setContentView(R.layout.pop_view_acc_edit_two_button);
		popDia.setTitle("修改昵称");
		
		Window dialogWindow = popDia.getWindow();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); //为获取屏幕宽、高  
		android.view.WindowManager.LayoutParams p = dialogWindow.getAttributes(); //获取对话框当前的参数值  
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
		p.width = (int) (d.getWidth() * 0.9); //宽度设置为屏幕的0.9
		// Partly transparent window; the password and share dialogs use 0.5 and the avatar picker
		// 0.8.
		p.alpha = 0.7f;
		dialogWindow.setAttributes(p); //设置生效  
		popDia.show();
		
		editModifyInfoNikename = (EditText)dialogWindow.findViewById(R.id.id_pop_acc_modify_content_edit);
		TextView tvInfoNikename = (TextView)dialogWindow.findViewById(R.id.id_pop_acc_modify_content);
		
		tvInfoNikename.setText("昵称：");
        
		Button btnAccInfoCancel = (Button)dialogWindow.findViewById(R.id.id_pop_acc_modify_btn_cancel);
		Button btnAccInfoOk = (Button)dialogWindow.findViewById(R.id.id_pop_acc_modify_btn_ok);
	    
	    btnAccInfoCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popDia.cancel();
			}
		});
	    
	    btnAccInfoOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trims before the empty check, so input made only of spaces is refused with a
				// toast and no request goes out.
				newNikename = editModifyInfoNikename.getText().toString().trim();
				if (Utils.StringIsEmpty(newNikename)) {
					Toast.makeText(getApplicationContext(), "输入错误，请重新输入！", Toast.LENGTH_SHORT).show();
				} else {
        			// The dialog stays open here; the success branch of the response dismisses it.
        			setModifyPhoneAndNikename(userid, cuuserid, "", newNikename);
				}
			}
		});
	}

	/**
	 * Opens the password dialog for the member; the old-password label and field are hidden, so
	 * only the new value and its confirmation are entered.
	 */
	public void dlgModifyPwdShow(final String userid) {
		popDia = new Dialog(this);
		popDia.setContentView(R.layout.pop_view_acc_pwd_two_button);
		popDia.setTitle("修改密码");
		
		Window dialogWindow = popDia.getWindow();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); //为获取屏幕宽、高  
		android.view.WindowManager.LayoutParams p = dialogWindow.getAttributes(); //获取对话框当前的参数值  
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
		p.width = (int) (d.getWidth() * 0.9); //宽度设置为屏幕的0.9
		p.alpha = 0.5f;
		dialogWindow.setAttributes(p); //设置生效  
		popDia.show();
		
		EditText editModifyPwdOldPwd = (EditText)dialogWindow.findViewById(R.id.id_pop_acc_modify_content_edit_oldpwd);
		TextView tvOldPwd = (TextView)dialogWindow.findViewById(R.id.id_pop_acc_modify_content_oldpwd);
		tvOldPwd.setVisibility(View.GONE);
		editModifyPwdOldPwd.setVisibility(View.GONE);
		editModifyPwdNewPwd = (EditText)dialogWindow.findViewById(R.id.id_pop_acc_modify_content_edit_newpwd);
		editModifyPwdConfirmNewPwd = (EditText)dialogWindow.findViewById(R.id.id_pop_acc_modify_content_edit_newpwd_ok);
		
		Button btnAccInfoCancel = (Button)dialogWindow.findViewById(R.id.id_pop_acc_modify_pwd_btn_cancel);
		Button btnAccInfoOk = (Button)dialogWindow.findViewById(R.id.id_pop_acc_modify_pwd_btn_ok);
	    
	    btnAccInfoCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popDia.cancel();
			}
		});
	    
	    btnAccInfoOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				newPassword = editModifyPwdNewPwd.getText().toString().trim();
				String newpwdok = editModifyPwdConfirmNewPwd.getText().toString().trim();
				// Only both fields empty gives the empty-password toast; if just one is empty the
				// equality test below fails and the mismatch toast shows instead, e.g. "abc" and
				// "" gives the mismatch message.
				if (Utils.StringIsEmpty(newPassword) && Utils.StringIsEmpty(newpwdok)) {
					Toast.makeText(getApplicationContext(), "新密码为空，请重新输入！", Toast.LENGTH_SHORT).show();
				} else {
					if (newPassword.equals(newpwdok)) {
		        			// Both entries are trimmed before comparing, so "abc" and " abc "
		        			// count as a match and "abc" is sent.
		        			setModifyPwd(userid, cuuserid, newPassword);
					} else {
						Toast.makeText(getApplicationContext(), "两次密码不一致，请重新输入！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * Opens the list of accounts that may see the member's location. The adapter is bound to
	 * accountSubaccountList before the request is sent, so the rows exist when the result marks
	 * entries checked and mHandler refreshes the view.
	 */
	public void dlgModifyLocShare() {
		popDia = new Dialog(this);
		popDia.setContentView(R.layout.pop_view_acc_locshare_two_button);
		popDia.setTitle("谁能看到我的位置");
		
		Window dialogWindow = popDia.getWindow();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); //为获取屏幕宽、高  
		android.view.WindowManager.LayoutParams p = dialogWindow.getAttributes(); //获取对话框当前的参数值  
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
		p.width = (int) (d.getWidth() * 0.9); //宽度设置为屏幕的0.9
		p.alpha = 0.5f;
		dialogWindow.setAttributes(p); //设置生效
		
		locShareListView = (LinearLayoutForListView)dialogWindow.findViewById(R.id.id_master_account_modify_location_share_listview);
		
		accountSubaccountAdapter = new LocShareSubaccountLinearViewAdapter(this,accountSubaccountList,locShareListView);
		locShareListView.setAdapter(accountSubaccountAdapter);
		
		// Fetches the current sharing settings each time the dialog opens; the result comes back
		// later through mHandler message 8.
		getMonitedUserLocation(locapplication.getResponseUserinfo().getUserid(), cuuserid);
		
		popDia.show();
		
		Button btnAccInfoCancel = (Button)dialogWindow.findViewById(R.id.id_pop_acc_modify_locshare_btn_cancel);
		Button btnAccInfoOk = (Button)dialogWindow.findViewById(R.id.id_pop_acc_modify_locshare_btn_ok);
	    
	    btnAccInfoCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popDia.cancel();
			}
		});
	    
	    btnAccInfoOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a comma list of the checked ids plus the edited member, each id preceded
				// by a comma, and strips the first comma at the end. With rows 0 and 2 checked
				// holding ids A and C, and cuuserid X, the buffer is ",A,C,X" and "A,C,X" is sent.
				StringBuffer locShareArray = new StringBuffer();
				for (int i = 0; i < locShareListView.getChildCount(); i++) {
	                // Expects each row to be a LinearLayout whose first child is a LinearLayout
	                // holding the CheckBox at index 1; a different row layout makes these casts
	                // throw a ClassCastException.
	                LinearLayout layout = (LinearLayout)locShareListView.getChildAt(i);
	                LinearLayout childLayout = (LinearLayout)layout.getChildAt(0);
	                CheckBox checkBox = (CheckBox)childLayout.getChildAt(1);
	                if (checkBox.isChecked()) {
	                		locShareArray.append(",");
	                		locShareArray.append(accountSubaccountList.get(i).getUserid());
	                }
	            }
				// The edited member is always appended, so the sent list is never empty and always
				// names that member.
				locShareArray.append(",");
				locShareArray.append(cuuserid);
				String locShare = "";
				// Always true after the append above; substring(1) removes only the leading comma.
				if (locShareArray.length() > 0) {
					locShare = locShareArray.substring(1);
				}
				setModifyLocShare(locapplication.getResponseUserinfo().getUserid(), cuuserid, locShare);
			}
		});
	    // Sets an empty click listener, so a tap on the list itself triggers nothing beyond what
	    // the row views handle.
	    locShareListView.setOnclickLinstener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
	}

    /**
     * Maps grid positions to actions in the order of texts: 0 nickname, 1 password, 2 location
     * share, 3 SMS reminder carrying the member's current nickname.
     */
    class gvItemClickListener implements OnItemClickListener
    {
    	@Override  
    	public void onItemClick(AdapterView<?> arg0,//The AdapterView where the click happened  
    	View arg1,//The view within the AdapterView that was clicked  
    	int arg2,//The position of the view in the adapter  
    	long arg3//The row id of the item that was clicked  
    	) {
    		String useridString = "";
    		// Read on each click so the acting account's id is current; every dialog passes it as
    		// userid alongside cuuserid.
    		useridString = locapplication.getResponseUserinfo().getUserid();
    		switch(arg2)
    		{
	    		//修改昵称  
	    		case 0:
	    			dlgModifyNikeShow(useridString);
	    			break;
	    		case 1:
	    			dlgModifyPwdShow(useridString);
	    			break;
	    		case 2:
	    			dlgModifyLocShare();
	    			break;
	    		case 3:
	    			dlgTipLogin(cuNikename);
	    			break;
	    		default:
	    			break;
    		}
    	}
    }

    /**
     * Message codes for mHandler: 5 follows a saved share list, 6 and 7 a failed member load, and
     * 8 to 10 report the sharing-settings load, where only 8 changes the view.
     */
    private static final int REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL = 5;
    private static final int REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_FAILED = 6;
    private static final int REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_STATUS_ERROR = 7;
    private static final int REFRESH_ACCOUNT_MONITED_SUBACCOUNT_SUCCESSFUL = 8;
    private static final int REFRESH_ACCOUNT_MONITED_SUBACCOUNT_FAILED = 9;
    private static final int REFRESH_ACCOUNT_MONITED_SUBACCOUNT_STATUS_ERROR = 10;
    
    /**
     * The no-argument Handler binds to the looper of the thread that creates it, here the main
     * thread, so handleMessage may touch views.
     */
    Handler mHandler = new Handler(){
		  public void handleMessage(android.os.Message msg)
		  {
		   switch(msg.what)
		   {
			   case REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL:
				   //重新获取已设置可以查看位置的成员
				   getMonitedUserLocation(locapplication.getResponseUserinfo().getUserid(), cuuserid);
				   break;
			   case REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_FAILED:
			   case REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_STATUS_ERROR:
				   //刷新列表（列表对话框打开后才有适配器）
				   if (accountSubaccountAdapter != null) {
					   accountSubaccountAdapter.notifyDataSetChanged();
				   }
				   break;
			   case REFRESH_ACCOUNT_MONITED_SUBACCOUNT_SUCCESSFUL:
				   //更新已设置成员，谁能看到新成员的位置。
				   accountSubaccountAdapter.notifyDataSetChanged();
				   // Tells the custom list container to lay out its rows again after the adapter
				   // change.
				   locShareListView.notifyLayoutView();
				   break;
			   default:
				   break;
		   }
		   super.handleMessage(msg);
		  }
		 };
	
	/**
	 * Opens the avatar picker. A tap shows the choice on the header image at once and stores it in
	 * curHeadImg; only OK sends it, and the application's cache changes only when the server
	 * answers status 1.
	 */
	protected void dlgselectHeadImg() {
		popHeadImgDia = new Dialog(this);
		popHeadImgDia.setContentView(R.layout.pop_view_headimg_two_button);
		popHeadImgDia.setTitle("选择头像");
		
		Window dialogWindow = popHeadImgDia.getWindow();
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay(); //为获取屏幕宽、高  
		android.view.WindowManager.LayoutParams p = dialogWindow.getAttributes(); //获取对话框当前的参数值  
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
		p.width = (int) (d.getWidth() * 0.9); //宽度设置为屏幕的0.9
		p.alpha = 0.8f;
		dialogWindow.setAttributes(p); //设置生效  
		popHeadImgDia.show();
        
		View view = dialogWindow.getLayoutInflater().inflate(R.layout.list_item_gridview_row, null);
		TextView tvItem = (TextView)view.findViewById(R.id.gridview_itemText);
		tvItem.setVisibility(View.GONE);

		// Local list that hides the field of the same name, so the action grid's data is left
		// untouched.
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String,Object>>();
        //生成动态数组。加入数据
        for(int i=0;i<gvNum;i++)
        {
             HashMap<String, Object> map = new HashMap<String, Object>();

             // Position i maps through getHeadImgIndex(i), the same mapping onCreate applies to
             // the saved index, so the position sent later is the stored avatar number.
             map.put("itemImage", locapplication.getHeadImgIndex(i));
             lstImageItem.add(map);
        }
        //生成适配器的Item和动态数组对应的元素
        gvHeadImg = (GridView)dialogWindow.findViewById(R.id.id_pop_acc_head_img_lsit);
        // Local adapter hiding the field; mapping only itemImage leaves each cell's text view
        // unbound.
        SimpleAdapter gvsimpleAdapter = new SimpleAdapter(this,
        		lstImageItem,//数据来源
        		R.layout.list_item_gridview_row,//每一项的XML布局

        		//动态数组与ImageItem对应的子项        
        		new String[] {"itemImage"}, 
        		
        		//每一项布局里的ImageView ID
        		new int[] {R.id.gridview_itemImage});
        		 
        //设置适配器
        gvHeadImg.setAdapter(gvsimpleAdapter);
        
        gvHeadImg.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				curHeadImg = position;
				headImg.setImageResource(locapplication.getHeadImgIndex(position));
			}
		});
        
        Button btnAccInfoCancel = (Button)dialogWindow.findViewById(R.id.id_pop_acc_headimg_pwd_btn_cancel);
		Button btnAccInfoOk = (Button)dialogWindow.findViewById(R.id.id_pop_acc_headimg_pwd_btn_ok);
	    
	    btnAccInfoCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popHeadImgDia.cancel();
			}
		});
	    
	    btnAccInfoOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the position as a decimal string; tapping the fifth cell sends "4".
				setModifyHeadImg(locapplication.getResponseUserinfo().getUserid(), cuuserid, String.valueOf(curHeadImg));
			}
		});
	}
	
	/**
	 * Loads every child of the logged-in account and rebuilds accountSubaccountList. When the
	 * application has no server address or IMEI, both are read from preferences and cached back
	 * into the application, so later calls skip that lookup; each request method below repeats
	 * this step.
	 */
	private void getChildUser(String userid) {
    	
		String serverIp = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(this).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("imei", imei);

		StringBuffer buffer = new StringBuffer();
		// The request address is the server base plus the action path, with Utils.Map2String
		// turning the parameter map into the query part.
		buffer.append(serverIp + "/selectChildUserApp.action");
		buffer.append(Utils.Map2String(map));
		
		String serverIP = buffer.toString();
		NetSearchChildUserApp request = new NetSearchChildUserApp(serverIP, null, new Response.Listener<ResponseSearchChildUserApp>() {

			@Override
			public void onResponse(ResponseSearchChildUserApp response) {
				
				// The list is rebuilt only on status 1, and it is cleared first so a repeated load
				// never duplicates entries.
				if ("1".equalsIgnoreCase(response.getStatus())) {
					
					//显示列表
					List<ChildUser> list = response.getChildUserList();
					LocShareInfo user;
					
					accountSubaccountList.clear();
					//主账号
					user = new LocShareInfo();
					// The master account is always added first, so row 0 of the share dialog is
					// the logged-in account.
					user.setUserid(locapplication.getResponseUserinfo().getUserid());
					user.setNikename(locapplication.getResponseUserinfo().getNikename());
					accountSubaccountList.add(user);
					
					// Uses a case-insensitive id match to skip the member being edited; the share
					// dialog appends that member to every save instead.
					for (int i = 0; i < list.size(); i++) {
						//判断是否是本次修改的子账号，忽略本次修改的子账号。
						if (!cuuserid.equalsIgnoreCase(list.get(i).getUserid())) {
							user = new LocShareInfo();
							user.setUserid(list.get(i).getUserid());
							user.setNikename(list.get(i).getNikename());
							accountSubaccountList.add(user);
						}
					}
					
				} else if ("-1".equalsIgnoreCase(response.getStatus())) {
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
					// Statuses -1 and 11 both show the server text and end the screen.
					finish();
				} else if ("11".equalsIgnoreCase(response.getStatus())) {
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
					finish();
				} else {
					// Other statuses empty the list and post message 7, which refreshes the
					// adapter only if the share dialog has already created it.
					accountSubaccountList.clear();
					Message m=new Message();    
      			  m.what=REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_STATUS_ERROR;    
      			  mHandler.sendMessage(m);
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
				}
			}
		}, 
				
		new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure keeps any list already loaded and posts message 6 for the same
				// conditional refresh.
				Toast.makeText(AccountModifySubaccountActivity.this, "获取所有成员信息:" + getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
				Message m=new Message();    
  			  m.what=REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_FAILED;    
  			  mHandler.sendMessage(m); 
			}
		});
		
		//设置超时时间和重试次数和倍数
		RetryPolicy policy = new DefaultRetryPolicy(3000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		// 3000 ms initial timeout with 2 retries; Volley's default backoff multiplier is 1, so
		// each retry doubles the timeout and the three attempts wait 3000, 6000 and 12000 ms.
		request.setRetryPolicy(policy);
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
		
    }

	/**
	 * Asks which accounts can currently see monuserid's location and marks the matching entries of
	 * accountSubaccountList as checked. It relies on getChildUser having filled the list, and
	 * returned ids with no matching entry are ignored.
	 */
	private void getMonitedUserLocation(String userid, String monuserid) {
    	
		String serverIp = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(this).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("monuserid", monuserid);
		map.put("imei", imei);

		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIp + "/monitorUserApp.action");
		buffer.append(Utils.Map2String(map));
		
		String serverIP = buffer.toString();
		NetMonitorUserApp request = new NetMonitorUserApp(serverIP, null, new Response.Listener<ResponseMonitorUserApp>() {

			@Override
			public void onResponse(ResponseMonitorUserApp response) {
				
				if ("1".equalsIgnoreCase(response.getStatus())) {
					//显示列表
					List<MonitorUser> list = response.getMonitorUserList();
					//遍历已设置的成员
					for (int i = 0; i < list.size(); i++) {
						// Nested scan, list size times member count; the inner break stops at the
						// first case-insensitive id match, so each returned user checks at most
						// one entry.
						MonitorUser user = list.get(i);
						//遍历accountSubaccountList，如果相应userid匹配，则设置为选中
						for (int j = 0; j < accountSubaccountList.size(); j++) {
							LocShareInfo shareInfo = accountSubaccountList.get(j);
							if (user.getUserid().equalsIgnoreCase(shareInfo.getUserid())) {
								shareInfo.setChecked(true);
								break;
							}
						}
					}
					
					// Message.obtain takes a message from the pool; the adapter refresh then runs
					// on the main thread.
					Message m=Message.obtain();    
	  			  m.what=REFRESH_ACCOUNT_MONITED_SUBACCOUNT_SUCCESSFUL;    
	  			  mHandler.sendMessage(m);
				} else if ("-1".equalsIgnoreCase(response.getStatus())) {
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
					finish();
				} else if ("11".equalsIgnoreCase(response.getStatus())) {
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
					finish();
				} else {
					// Message 10 falls to the handler's default branch, so the dialog keeps its
					// current marks.
					Message m=Message.obtain();    
      			  m.what=REFRESH_ACCOUNT_MONITED_SUBACCOUNT_STATUS_ERROR;    
      			  mHandler.sendMessage(m);
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
				}
			}
		}, 
				
		new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Message 9 is likewise ignored by the handler; only the toast reports the
				// failure.
				Message m=Message.obtain();    
  			  m.what=REFRESH_ACCOUNT_MONITED_SUBACCOUNT_FAILED;    
  			  mHandler.sendMessage(m);
				Toast.makeText(AccountModifySubaccountActivity.this, "获取已设置的位置分享信息:" + getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
			}
		});
		
		//设置超时时间和重试次数和倍数
		RetryPolicy policy = new DefaultRetryPolicy(3000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(policy);
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
		
    }

	/**
	 * Sends a new nickname for cuserid, URL-encoded with the platform default charset before it
	 * enters the query map, so a space becomes "+". On status 1 the header text, cuNikename and
	 * the application's cached entry at index are all set from newNikename rather than the
	 * nikename argument, so callers assign newNikename first.
	 */
	private void setModifyPhoneAndNikename(String userid, String cuserid, String phone, String nikename) {
		
	    String name = URLEncoder.encode(nikename);
		
		String serverIp = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(this).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("cuserid", cuserid);
		map.put("nikename", name);
		map.put("imei", imei);

		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIp + "/updateUserApp.action");
		buffer.append(Utils.Map2String(map));
		
		String serverIP = buffer.toString();
		NetCommonResponse request = new NetCommonResponse(serverIP, null, new Response.Listener<ResponseCommon>() {

			@Override
			public void onResponse(ResponseCommon response) {
				if ("1".equalsIgnoreCase(response.getStatus())) {
					// Dismissed only after the server accepts the change, so a rejected nickname
					// can be corrected in the same dialog.
					popDia.dismiss();
					cuPhone = newPhone;
					cuNikename = newNikename;
					txtSubNike.setText(cuNikename);
					locapplication.updateNikeName(index, newNikename);
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
				} else if ("-1".equalsIgnoreCase(response.getStatus())) {
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
					finish();
				} else if ("11".equalsIgnoreCase(response.getStatus())) {
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
					finish();
				} else {
					if (btnModifyInfo != null) {
						btnModifyInfo.setEnabled(true);
					}
					// On rejection the field is reset to the last accepted nickname.
					editModifyInfoNikename.setText(cuNikename);
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
				}
			}
		}, 
				
		new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (btnModifyInfo != null) {
					btnModifyInfo.setEnabled(true);
				}
				Toast.makeText(AccountModifySubaccountActivity.this, "修改账号昵称信息:" + getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
			}
		});
		
		// No retry policy is set here, so Volley's default policy applies, unlike the two load
		// requests above.
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
		
    }

	/**
	 * Sends a new password for cuserid; the query carries only the ids and the IMEI, while the
	 * password goes in the body map handed to NetCommonResponse.
	 */
	private void setModifyPwd(String userid, String cuserid, String newPwd) {
		
		String serverIp = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(this).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("cuserid", cuserid);
		map.put("imei", imei);

		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIp + "/updatePasswordUserApp.action");
		buffer.append(Utils.Map2String(map));
		
		String serverIP = buffer.toString();
		Map<String, String> body = new HashMap<String, String>();
		body.put("newpwd", newPwd);
		NetCommonResponse request = new NetCommonResponse(serverIP, body, new Response.Listener<ResponseCommon>() {

			@Override
			public void onResponse(ResponseCommon response) {
				if ("1".equalsIgnoreCase(response.getStatus())) {
					// Only the dialog closes on success; no local state holds the password.
					popDia.dismiss();
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
				} else if ("-1".equalsIgnoreCase(response.getStatus())) {
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
					finish();
				} else if ("11".equalsIgnoreCase(response.getStatus())) {
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
				}
			}
		}, 
				
		new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(AccountModifySubaccountActivity.this, "修改成员密码信息:" + getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
			}
		});
		
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
		
    }

	/**
	 * Saves userarray, the comma list built by the share dialog, as the accounts allowed to see
	 * cuserid's location. On status 1 the dialog closes and message 5 makes the handler reload the
	 * settings through getMonitedUserLocation.
	 */
	private void setModifyLocShare(String userid, String cuserid, String userarray) {
		
		String serverIp = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(this).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("cuserid", cuserid);
		map.put("userarray", userarray);
		map.put("imei", imei);

		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIp + "/shareGpsUserApp.action");
		buffer.append(Utils.Map2String(map));
		
		String serverIP = buffer.toString();
		NetCommonResponse request = new NetCommonResponse(serverIP, null, new Response.Listener<ResponseCommon>() {

			@Override
			public void onResponse(ResponseCommon response) {
				if ("1".equalsIgnoreCase(response.getStatus())) {
					popDia.dismiss();
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
				
				 Message m=Message.obtain();    
       			  m.what=REFRESH_ACCOUNT_SUBACCOUNT_LISTVIEW_ADAPTER_SUCCESSFUL;    
       			  mHandler.sendMessage(m);
				} else if ("-1".equalsIgnoreCase(response.getStatus())) {
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
					finish();
				} else if ("11".equalsIgnoreCase(response.getStatus())) {
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
				}
			}
		}, 
				
		new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(AccountModifySubaccountActivity.this, "设置分享位置信息:" + getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
			}
		});
		
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
		
    }

	/**
	 * Stores avatar number head for cuserid through the publicApp action, with the fixed code
	 * parameter sent beside it. The header already shows the choice from the picker tap; the
	 * application's cached avatar for index changes only after status 1.
	 */
	private void setModifyHeadImg(String userid, String cuserid, String head) {
		
		String serverIp = locapplication.getSeverIP();
		String imei = locapplication.getIMEI();
		
		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(this).getServerIP();
			locapplication.setSeverIP(serverIp);
		}
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei);
		}
		
		String code = "100TUZ001";
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("cuserid", cuserid);
		map.put("imei", imei);
		map.put("code", code);
		map.put("head", head);

		StringBuffer buffer = new StringBuffer();
		buffer.append(serverIp + "/publicApp.action");
		buffer.append(Utils.Map2String(map));
		
		String serverIP = buffer.toString();
		NetCommonResponse request = new NetCommonResponse(serverIP, null, new Response.Listener<ResponseCommon>() {

			@Override
			public void onResponse(ResponseCommon response) {
				if ("1".equalsIgnoreCase(response.getStatus())) {
					popHeadImgDia.dismiss();
					// Stores curHeadImg as read when the response arrives, as a decimal string
					// keyed by index.
					locapplication.updateHeadImg(index, String.valueOf(curHeadImg));
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
				} else if ("-1".equalsIgnoreCase(response.getStatus())) {
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
					finish();
				} else if ("11".equalsIgnoreCase(response.getStatus())) {
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(AccountModifySubaccountActivity.this, response.getDescribe(), Toast.LENGTH_LONG).show();
				}
			}
		}, 
				
		new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(AccountModifySubaccountActivity.this, "添加新的子账号:" + getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
			}
		});
		
		request.setTag(TAG);
		locapplication.reqQueue.add(request);
		
    }

	/**
	 * Opens the messaging app with an empty recipient and a body made from the
	 * account_tip_login_sms_content format, with the member's nickname as its argument; nothing is
	 * sent to the server.
	 */
	private void dlgTipLogin(String name) {
		// An smsto: URI without a number leaves the recipient for the user to choose.
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		String smsBody = String.format(getString(R.string.account_tip_login_sms_content), name);
		intent.putExtra("sms_body", smsBody);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		// Refreshes the action grid each time the screen comes back to the front.
		gvsimpleAdapter.notifyDataSetChanged();
		super.onResume();
	}
}
