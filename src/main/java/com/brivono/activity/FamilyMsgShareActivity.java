/*
 * Lists the chat provider's messages whose fromuserid is the logged-in user, lets the user tick
 * single messages or all of them, and asks the server for a share URL that covers the ticked ones.
 * An AsyncQueryHandler loads the rows, records each row's _id to messageid pair in allMsgId, and
 * hands the cursor to an inner adapter that draws text, image, voice or video rows. The row
 * checkboxes, the select-all box and the share button all edit one shared string, msgid. The share
 * button sends that string through a Volley request, and a success status posts a message to
 * mHandler, which opens a preview screen for the returned URL.
 */
package com.brivono.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.date.MsgShare;
import com.brivono.db.ChatProvider;
import com.brivono.process.NetSearchFamilyShareUrlApp;
import com.brivono.process.ResponseSearchFamilyShareUrlApp;
import com.brivono.util.ImageUtiles;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.TimeUtil;
import com.brivono.util.Utils;
import com.brivono.xmpp.MyXmppManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FamilyMsgShareActivity extends Activity{
	
	private static final String  TAG = "FamilyMsgShareActivity";
	// comma-separated ids of the messages chosen for sharing
	private String msgid="";
	private TextView txtTitle;
	private ImageView btnBack;
	private ListView MsgShareLV;
	/**
	 * Column order matters: onQueryComplete reads index 0 as _id and index 3 as messageid, so
	 * reordering this array changes what goes into allMsgId.
	 */
	private static final String[] PROJECTION_FROM = new String[] {"_id",
		"timesend", "content", "messageid",
		"timelen", "type"
		};
	private HashMap<Integer, Boolean> isSelected;
	private SparseArray<MsgShare> allMsgArray = new SparseArray<MsgShare>();
	private int listAllLen=0;
	private CheckBox ckAll;
	private boolean ckState=false;
	private Button btnShare;
	private EditText etSharTitle;
	private String shareTitle;
	private String shareDetail;
	private String shareUrl;
	private final static int GET_SHARE_URL_SUCCESSFUL = 1;
	/**
	 * Maps a row's _id to its messageid. Checkbox tags carry the _id, and setShareMsgId turns it
	 * into the messageid through this map. It is filled for every row when the query completes and
	 * again as each row is drawn.
	 */
	private HashMap<Integer, String> allMsgId;
	private ImageView bigIV;
	private LocationApplication locapplication; 
	private LoginResponseUserInfo userInfo;
	
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView(R.layout.activity_family_msg_share);
		 
		 locapplication=LocationApplication.getInstance();
		 userInfo=LocationApplication.getInstance().getResponseUserinfo();
		 
		 // Without login info none of the views are set up and the query never starts; the user
		 // goes to LoginWaitActivity and this screen closes.
		 if(userInfo==null){
			 Intent intent=new Intent();
			 intent.setClass(FamilyMsgShareActivity.this,LoginWaitActivity.class);
			 startActivity(intent);
			 finish();
			 return;
		 }
		 
		 if(allMsgId == null)
			 allMsgId = new HashMap<Integer, String>();
		 
		 txtTitle=(TextView) findViewById(R.id.id_activity_title_header_title_txt);
		 btnBack=(ImageView) findViewById(R.id.id_activity_title_header_back);
		 txtTitle.setText(R.string.family_share_msg_title);
		 
		 btnBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FamilyMsgShareActivity.this.finish();
				}
			});
			
		 bigIV=(ImageView) findViewById(R.id.id_family_msg_share_big_iv);
		 ckAll=(CheckBox) findViewById(R.id.id_family_share_msg_all_select_cb);
		 etSharTitle =(EditText) findViewById(R.id.id_family_share_msg_title);
		 btnShare=(Button) findViewById(R.id.id_family_share_msg_ok_btn);
		 MsgShareLV=(ListView) findViewById(R.id.id_family_msg_share_lv);
		
		 bigIV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					bigIV.setVisibility(View.GONE);
				}
			});
			
			
			// The query runs asynchronously, so the list stays empty until onQueryComplete
			// installs the adapter.
			setSysMsgWindowAdapter();
			
			ckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						selectAllMsg();
					}else{
						cancelSelectAllMsg();
					}
				}
			});
			
			btnShare.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					shareTitle =etSharTitle.getText().toString();
					// An empty title is replaced by a text form of the current time from TimeUtil.
					if(Utils.StringIsEmpty(shareTitle)){
						shareTitle =TimeUtil.getTimeCharacter(System.currentTimeMillis());
					}
					
					if(!Utils.StringIsEmpty(msgid)){
						// allMsgId.get returns null for an _id it has not recorded, and that
						// appends ",null" to msgid; those pieces are dropped before sending, so
						// ",a7,null" becomes ",a7".
						msgid=msgid.replace(",null", "");
						getShareUrl(userInfo.getUserid(),shareTitle,msgid,"");
						// The request already holds the current msgid, so clearing the selection
						// here only resets the screen for the next share.
						cancelSelectAllMsg();
					}else{
						Toast.makeText(FamilyMsgShareActivity.this,"请先选择要分享的内容！", Toast.LENGTH_SHORT).show();
					}
				}
			});
	 }
	 
	 
	 @Override  
	 public void onBackPressed() {  
		 	// Back acts exactly like the header back arrow, which finishes the activity.
		 	btnBack.performClick();
	 } 
	 
	private void setSysMsgWindowAdapter() {
		  String mJabberID=userInfo.getUserid();
		  String selection = "fromuserid" + "=?";
		  String[] selectionArgs = new String[] {String.valueOf(mJabberID)};

		  // onQueryComplete runs on the thread that created the handler, here the UI thread, so it
		  // can set the adapter directly.
		  AsyncQueryHandler asyncQuery = new AsyncQueryHandler(getContentResolver()) {

			@Override
			protected void onQueryComplete(int token, Object cookie,
			    Cursor cursor) {
				
			  // Walking the cursor to its end only fills allMsgId. getView later moves the cursor
			  // to each position itself, so the position left here does not matter.
			  while (cursor.moveToNext()) {
				  initAllMsgID(cursor.getInt(0), cursor.getString(3));
			  }
			  ListAdapter adapter = new MsgShareListViewAdapter(
			    FamilyMsgShareActivity.this,
			    cursor, PROJECTION_FROM);
			  MsgShareLV.setAdapter(adapter);
			  MsgShareLV.setSelection(adapter.getCount() - 1);
			 }
		  };
		  asyncQuery.startQuery(0, null, ChatProvider.CONTENT_URI,
				  PROJECTION_FROM, selection, selectionArgs, null);
		   
	}
	
	 /**
	  * A repeated _id overwrites its earlier messageid, so registering a row again each time it is
	  * drawn changes nothing.
	  */
	 private void initAllMsgID(int id,String msgid){
		 if(allMsgId == null)
			 allMsgId = new HashMap<Integer, String>();
		 allMsgId.put(id, msgid);
	 }
	 
	/**
	 * Rows are bound by hand in getView. The super constructor gets layout 0 and null target ids
	 * because SimpleCursorAdapter's own binding is not used.
	 */
	public class MsgShareListViewAdapter extends SimpleCursorAdapter {
		  private Context mContext;
		  private LayoutInflater mInflater;

		  public MsgShareListViewAdapter(Context context, Cursor c, String[] from) {
		   super(context, 0, c, from, null);

		   mContext = context;
		   mInflater = LayoutInflater.from(context);
		   
		  }
		  
		  public HashMap<Integer, Boolean> getIsSelected() {
			  return isSelected;
			 }
			 
		  public void setIsSelected(HashMap<Integer, Boolean> isSelected) {
				FamilyMsgShareActivity.this.isSelected = isSelected;
			 }
			 
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
			  ViewHolder viewHolder;
			  Cursor cursor = getCursor();
			  listAllLen=cursor.getCount();
			  cursor.moveToPosition(position);
			  int _id = cursor.getInt(cursor.getColumnIndex("_id"));
			  String type=cursor.getString(cursor.getColumnIndex("type"));
			  String date=cursor.getString(cursor.getColumnIndex("timelen"));
			  String message = cursor.getString(cursor.getColumnIndex("content"));
			  String messageid = cursor.getString(cursor.getColumnIndex("messageid"));
			  
			  initAllMsgID(_id,messageid);
			  
			if (convertView == null) {
			  convertView = mInflater.inflate(R.layout.list_item_share_msg_row,parent, false);
			  viewHolder=buildHolder(convertView,position);
			  convertView.setTag(viewHolder);
			  
			} else {
			 viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// The listeners installed in buildHolder read these tags at event time, so a recycled
			// row reports the _id of the row it currently shows, and its box shows that row's choice.
			viewHolder.ckbox.setTag(_id);
			// The tag must be set before setChecked, because setChecked can fire the listener,
			// which reads the tag; with the old tag it would add or remove the previous row's id.
			// The checked state is taken from msgid, so the listener call it triggers only re-adds
			// an id already present or removes one already absent.
			viewHolder.ckbox.setChecked(msgid.contains(","+messageid));
			viewHolder.avatar.setTag(_id);
			
			 bindViewData(viewHolder,type,date,message);
			 return convertView;
		  }
		  
		  /**
		   * The row type picks the display. Type "1" shows the content text. Otherwise content is
		   * a file path, and only if that file exists does "2" decode it as a scaled image, "3"
		   * show a voice icon with the duration, and "4" show a video thumbnail with the duration.
		   * A timelen of 12 is shown as "12S".
		   */
		  private void bindViewData(ViewHolder holder,String type,String date,String message) {
		   // A recycled row may still show the duration of a voice or video message.
		   holder.time.setText("");
		   if(type.equalsIgnoreCase("1")){
			   holder.content.setText(message);  
			   holder.content.setVisibility(View.VISIBLE);
			   holder.avatar.setVisibility(View.GONE);

		   }else{
			   File file=new File(message);
			   if(file.exists()){
			   if(type.equalsIgnoreCase("2")){
				   holder.content.setVisibility(View.GONE);
				   holder.avatar.setVisibility(View.VISIBLE);
				   
					 BitmapFactory.Options opt = new BitmapFactory.Options();
					  // This first pass reads only the image size, so a sample size can be chosen
					  // before any pixels load.
					  opt.inJustDecodeBounds = true;
					  BitmapFactory.decodeFile(message, opt);
						
					  // Passes -1 and 320*60 = 19200 to ImageUtiles.computeSampleSize. The second
					  // decode loads at that sample size in ARGB_4444, two bytes per pixel. If
					  // decoding gives null, the row keeps whatever image it showed before.
					  opt.inSampleSize = ImageUtiles.computeSampleSize(opt,
					    -1, 320 * 60);
					  opt.inJustDecodeBounds = false;
					  opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
					  Bitmap bm = BitmapFactory.decodeFile(message, opt);
						if(bm!=null)
							holder.avatar.setImageBitmap(bm);

			   }else if(type.equalsIgnoreCase("3")){
				   holder.content.setVisibility(View.GONE);
				   holder.avatar.setVisibility(View.VISIBLE);
				   holder.avatar.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.familyvoiceicon));
				   holder.time.setText(date+"S");
			   }
			  if(type.equalsIgnoreCase("4")){
				   holder.content.setVisibility(View.GONE);
				   holder.avatar.setVisibility(View.VISIBLE);
				   Bitmap thum=ImageUtiles.getVideoThumbnail(message);
				   holder.avatar.setImageBitmap(thum);
				   holder.time.setText(date+"S");
			   }
		   }
		  }
		  }
		  
		  /**
		   * Listeners are installed once per inflated row and read the view tags at event time.
		   * The position argument is not used.
		   */
		  private ViewHolder buildHolder(View convertView,int position) {
		   ViewHolder holder = new ViewHolder();
		   holder.ckbox= (CheckBox) convertView.findViewById(R.id.id_list_item_checkbox_family_msg_share);
		      
			holder.content = (TextView) convertView.findViewById(R.id.family_sharemsg_context);
		   holder.avatar = (ImageView) convertView.findViewById(R.id.family_sharemsg_img);
		   holder.time = (TextView) convertView.findViewById(R.id.id_list_item_voice_time);
		   
		   holder.ckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The tag is the row's _id set in getView, which setShareMsgId maps to a
					// messageid.
					int index = (Integer) buttonView.getTag();
					setShareMsgId(index,isChecked);
				}
			});	 

		   holder.avatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					// Looks up the stored media path for this row's _id.
					String path = MyXmppManager.getPathFromDB(index);
					
					// voice and video files are played, anything else is shown as an image
					if(path.substring(path.length()-3).equalsIgnoreCase("amr")
							|| path.substring(path.length()-3).equalsIgnoreCase("mp4")){
					 ImageUtiles.playMedia(path);
					}else{
					 // ImageUtiles.decodeBitmap supplies the file's bytes, which are decoded at
					 // full size and shown in a dialog.
					 Bitmap bmBitmap = BitmapFactory.decodeByteArray(ImageUtiles.decodeBitmap(path), 0, ImageUtiles.decodeBitmap(path).length);
					 showCustomDialog(mContext,bmBitmap);
					}
				}
			});
		   
		   return holder;
		  }
		 
		}
	  
	  /**
	   * Only rows currently on screen exist as child views, so only their boxes can be ticked
	   * here. Rows scrolled in later take their state from msgid in getView.
	   */
	  private void selectAllMsg(){
		  int allcount=MsgShareLV.getCount();
		  int chicount=MsgShareLV.getChildCount();
		  ckState=true;
		  
		  for(int m=0; m<chicount; m++){
				 LinearLayout row =(LinearLayout) MsgShareLV.getChildAt(m);
				 CheckBox checkBox =(CheckBox)row.findViewById(R.id.id_list_item_checkbox_family_msg_share);
				 if(!checkBox.isChecked()){
					 checkBox.setChecked(true);
				 }
			 }
		  	// Ticking boxes above fired listeners that appended to msgid. Resetting and rebuilding
		  	// it from every value in allMsgId discards those appends and includes rows that are
		  	// off screen. The id order follows HashMap iteration, which is unspecified.
		  	msgid="";
		  for(String id : allMsgId.values()){
			  msgid+=","+id;
		  }
		  
	  }
	  
	  /**
	   * Unticking visible boxes fires listeners that remove their ids; clearing msgid afterwards
	   * also drops the ids of rows off screen.
	   */
	  private void cancelSelectAllMsg(){
		  int allcount=MsgShareLV.getCount();
		  int chicount=MsgShareLV.getChildCount();
		  ckState=false;
		  for(int m=0; m<chicount; m++){
				 LinearLayout row =(LinearLayout) MsgShareLV.getChildAt(m);
				 CheckBox checkBox =(CheckBox)row.findViewById(R.id.id_list_item_checkbox_family_msg_share);
					 checkBox.setChecked(false);
			 }
		  msgid="";
	  }
	  
	  /**
	   * Suppose msgid is ",a7" and _id 5 maps to "b3". Ticking gives ",a7,b3", ticking again adds
	   * nothing, and unticking gives ",a7". An unmapped _id is handled as the text "null".
	   */
	  private void setShareMsgId(int id,boolean ischeck){

		  if(ischeck && !msgid.contains(","+allMsgId.get(id))){
			  msgid+=","+allMsgId.get(id);
		  }else if(!ischeck){
			  msgid=msgid.replace(","+allMsgId.get(id), ""); 
		  }
	  }
	  
	  private void getShareMsgId(){
		  int allcount=MsgShareLV.getCount();
		  int chicount=MsgShareLV.getChildCount();
		  
		  for(int m=0; m<chicount; m++){
				 LinearLayout row =(LinearLayout) MsgShareLV.getChildAt(m);
				 CheckBox checkBox =(CheckBox)row.findViewById(R.id.id_list_item_checkbox_family_msg_share);
				 if(checkBox.isChecked()){
					 msgid+=","+allMsgId.get(m);
				 }
			 }
       }
	  
	  /**
	   * Caches a row's child views so a recycled row skips findViewById; it is stored as the row
	   * view's tag.
	   */
	  static class ViewHolder {
			TextView content;
			ImageView avatar;
		    TextView time;
		    CheckBox ckbox;
			}

  /**
   * The server address and IMEI come from the application object. If either is empty, it is read
   * from stored preferences and cached back into the application.
   */
  protected void getShareUrl(String userid,String title,String userarray,String detail) {
	  String serverIP=locapplication.getSeverIP();
	  if(Utils.StringIsEmpty(serverIP)){
			serverIP=PreferenceUtil.getInstance(this).getServerIP();
			locapplication.setSeverIP(serverIP);
	  }
	  String imei=locapplication.getIMEI();
	  if(Utils.StringIsEmpty(imei)){
			imei=PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei);
		 } 
	  
	  // This value is sent unchanged as the code parameter.
	  String code="100TUZ003";
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);
		map.put("imei", imei);
		map.put("code", code);
		// Only the title is URI-encoded. userarray carries msgid as is, leading comma included.
		map.put("title", Uri.encode(title));
		map.put("userarray", userarray);
		map.put("detail", detail);

		StringBuffer buffer = new StringBuffer();
		// The URL is the server address plus "/publicApp.action", followed by the parameters as
		// Utils.Map2String renders them.
		buffer.append(serverIP+"/publicApp.action");
		buffer.append(Utils.Map2String(map));
		serverIP=buffer.toString();
		
		NetSearchFamilyShareUrlApp request = new NetSearchFamilyShareUrlApp(
				serverIP, null,
				new Response.Listener<ResponseSearchFamilyShareUrlApp>() {
					@Override
					public void onResponse(ResponseSearchFamilyShareUrlApp response) {
					// Status "1" stores the URL and hands off to mHandler. Status "-1" shows the
					// server's description, clears stored user id info, opens LoginActivity and
					// stops the service bound to action "com.RequestInfo.SERVICE". Any other
					// status only shows the description.
					if ("1".equalsIgnoreCase(response.getStatus())){
						  shareUrl=response.getUrl();
						  
						  Message m=Message.obtain();
						  m.what=GET_SHARE_URL_SUCCESSFUL;
						  mHandler.sendMessage(m);
						  
					   }else if("-1".equalsIgnoreCase(response.getStatus())){
							if (locapplication != null) {
								Toast.makeText(locapplication.getApplicationContext(), "分享游记:"+response.getDescribe(), Toast.LENGTH_LONG).show();
							}
							
							PreferenceUtil.getInstance(FamilyMsgShareActivity.this)
							.clearUserIdInfo();
					   Intent intent=new Intent();
					   intent.setClass(getApplicationContext(), LoginActivity.class);
					   startActivity(intent);

					   Intent intentService = new Intent();
					   intentService.setAction("com.RequestInfo.SERVICE");
					   getApplicationContext().stopService(intentService);
					    }
					else {
						if (locapplication != null) {
							Toast.makeText(
									locapplication.getApplicationContext(),
									"分享游记:"+response.getDescribe(),
									Toast.LENGTH_LONG).show();
						}
					}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network or server failure only shows a toast; msgid was already
						// cleared by the share click.
						if (locapplication != null) {
							Toast.makeText(
									locapplication.getApplicationContext(),
									"分享游记:"+getResources().getString(R.string.net_error),
									Toast.LENGTH_LONG).show();
						}
					}
				});
		// The tag lets the Volley queue cancel this screen's requests as a group.
		request.setTag("FamilyMsgShareActivity");
		locapplication.reqQueue.add(request);
							
	  
  }

  /**
   * Created on the UI thread with its looper, so handleMessage runs there. shareTitle is read when
   * the message is handled, which is the title captured at the latest share click.
   */
  Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {// 此方法在ui线程运行
			switch (msg.what) {
			case GET_SHARE_URL_SUCCESSFUL:
				Intent intent=new Intent();
				intent.setClass(FamilyMsgShareActivity.this,PreviewShareMsgInWebViewActivity.class);
				Bundle bundle=new Bundle();
				bundle.putString("previewurl",shareUrl);
				bundle.putString("previewtitle",shareTitle);
				intent.putExtras(bundle);
				startActivity(intent);

				break;
			}
			super.handleMessage(msg);
		}
  };
  
  
  
  
  /**
   * Shows the bitmap in a dialog. Tapping the image closes the dialog and recycles the bitmap, so
   * bm must not be drawn after that. Closing the dialog another way leaves the bitmap as it is.
   */
  public void showCustomDialog(Context con,final Bitmap bm){
	  final Context mContext=con;
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
			View v = layoutInflater.inflate(R.layout.bigimg, null);	
			ImageView image = (ImageView) v.findViewById(R.id.id_big_img);		
			image.setImageBitmap(bm);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setView(v);
			final AlertDialog alertDialog = builder.create();
			alertDialog.show();
			image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
				bm.recycle();
				System.gc();
			}
			});
			}
}
