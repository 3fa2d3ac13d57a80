/*
 * Shows a page in a WebView as a preview and lets the user confirm sharing it. onCreate reads the
 * "previewtitle" and "previewurl" extras, loads the URL and wires the header back arrow and the
 * confirm and cancel buttons. Confirming passes the URL and title to showShare, which opens the
 * OnekeyShare sheet with an extra SMS entry, and then finishes the activity. A missing title falls
 * back to the current time, while an empty URL ends the activity before any listener is attached.
 */
package com.brivono.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.util.TimeUtil;
import com.brivono.util.Utils;

public class PreviewShareMsgInWebViewActivity extends Activity
{
	/**
	 * Besides logging, this tag selects which entries of the application's shared request queue
	 * are cancelled in onDestroy, so changing it changes what gets cancelled.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = "HistoryPathActivity";
	private LocationApplication locapplication;
	
	
	private WebView wbPreMsg;
	private ProgressBar waitBar;
	private Button btnOK,btnCancle;
	
	private TextView txtTitle;
	private ImageView btnBack;
	
	private String preTitle;
	private String preUrl;
	private String cuUserId;
	
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int result = msg.what;
			switch (result)
			{
				
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features can only be requested before setContentView adds the content, so this
		// call must stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		locapplication = LocationApplication.getInstance();
		
		setContentView(R.layout.activity_preview_share_msg_in_webview);
		
		// The SDK is initialised here, before showShare can build and show a OnekeyShare sheet.
		ShareSDK.initSDK(this);
		
		txtTitle = (TextView)findViewById(R.id.id_activity_title_header_title_txt);
		btnBack = (ImageView)findViewById(R.id.id_activity_title_header_back);
		
		txtTitle.setText(R.string.family_preview_share_msg_title);
		btnBack.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		waitBar = (ProgressBar) findViewById(R.id.id_preview_share_msg_web_bar);
		btnOK = (Button) findViewById(R.id.id_preview_share_msg_ok_btn);
		btnCancle = (Button) findViewById(R.id.id_preview_share_msg_cancel_btn);
		
		wbPreMsg = (WebView) findViewById(R.id.id_preview_share_msg_wb);
		wbPreMsg.getSettings().setJavaScriptEnabled(true);
		// 设置是否自动加载图片
		wbPreMsg.getSettings().setLoadsImagesAutomatically(true);
		// 设置是否最大程序上缩小图片适合手机屏幕大小
		wbPreMsg.getSettings().setLoadWithOverviewMode(true);
		// With overview mode on, the page is laid out at its wide viewport width and then zoomed
		// out to fit the screen.
		wbPreMsg.getSettings().setUseWideViewPort(true);
		// 设置滚动条
		wbPreMsg.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = wbPreMsg.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(true);// 出现缩放工具
		
		// With no extras at all, neither field is set and no page is loaded, so the activity stays
		// open with an empty WebView.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			preTitle = bundle.getString("previewtitle");
			if(Utils.StringIsEmpty(preTitle))
				preTitle = TimeUtil.getTimeCharacterMin(System.currentTimeMillis());
			preUrl = bundle.getString("previewurl");
			if(Utils.StringIsNotEmpty(preUrl))
			{
				wbPreMsg.loadUrl(preUrl);
			}else
			{
				Toast.makeText(this, "预览连接失败！", Toast.LENGTH_LONG).show();
				finish();
				// The return skips attaching the clients and button listeners because the activity
				// is already finishing.
				return ;
			}
		}
		
		
		
		
		wbPreMsg.setWebChromeClient(new WebChromeClient()
		{
			public void onProgressChanged(WebView view, int newProgress)
			{
				super.onProgressChanged(view, newProgress);
			}
		});
		
		wbPreMsg.setWebViewClient(new WebViewClient()
		{
			// Returning true after loading the URL into this same view keeps every followed link
			// inside this WebView instead of handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				view.loadUrl(url);
				return true;
			}			
		});
		
		
		btnOK.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// finish() runs right after the sheet is requested, so the preview screen closes
				// as soon as sharing starts.
				showShare(preUrl,preTitle);
				finish();
			}
		});
		
		btnCancle.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
	

	
	@Override
	public void onBackPressed()
	{
		// Back goes through the header arrow's listener, which only finishes the activity, so both
		// exits behave the same.
		btnBack.performClick();
	}

	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		// Only requests tagged with TAG are cancelled; other entries in the application-wide queue
		// keep running.
		locapplication.reqQueue.cancelAll(TAG);
		super.onDestroy();		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		Log.d(TAG, "onPause");
		
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	/**
	 * Builds the one-key share sheet for url and title; the extra SMS entry sends the same text and url.
	 */
	private void showShare(final String url,final String title)
	{
		// Declared final so the SMS button listener can close this same sheet after starting the
		// messaging app.
		final OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.icon_wxfx_logo, getString(R.string.app_name));
		// address是接收人地址，仅在信息和邮件使用
		oks.setAddress("");
		// title标题，微信、QQ和QQ空间等平台使用
		oks.setTitle(getString(R.string.share_leave_msg_title)+title);	 
		// titleUrl是标题的网络链接，仅在人人网和QQ空间使用
		oks.setTitleUrl(url);

		// text是分享文本，所有平台都需要这个字段
		oks.setText(getString(R.string.share_leave_msg_content_text)+"\n"+url);
		// imagePath是图片的本地路径，Linked-In以外的平台都支持此参数
		oks.setImagePath(locapplication.TEST_IMAGE_WX);
		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl(url);

		// 启动分享GUI
		oks.setSilent(false);
		//自定义短信分享按钮的响应事件
		Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_shortmessage);
		String label = getResources().getString(R.string.shortmessage);
		OnClickListener listener = new OnClickListener(){
			public void onClick(View v)
			{
				// An "smsto:" URI with no number opens the messaging app without a recipient, and
				// the body repeats the share text followed by the URL.
				Uri smsToUri = Uri.parse("smsto:");
				Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
				String smsBody = getString(R.string.share_leave_msg_content_text)+"\n"+url;
				intent.putExtra("sms_body",smsBody);
				startActivity(intent);
				oks.finish();
			}
		};
		oks.setCustomerLogo(logo, label, listener);
		oks.show(this);
	}
}
