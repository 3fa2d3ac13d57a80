/*
 * Collects free-text feedback, posts it to the server as a multipart form, and reports the result
 * with a toast. A click on the submit button starts a new thread that calls feedbackSubmission
 * with the current user id and the text. That method blocks on the HTTP call and the XML parsing
 * away from the UI thread. It reports back only through mHandler, which turns the two message
 * codes into toasts.
 */
package com.brivono.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 *@descrption：反馈页面
 */

public class FeedbackActivity extends Activity {

	/**
	 * Message codes sent from the worker thread to mHandler; they are only compared against
	 * msg.what, so they just need to differ.
	 */
	private static final int FEEDBACK_SUCCESS = 1;
	private static final int FEEDBACK_FAILED = 2;
	private ImageView btnBack;//返回按钮
	private TextView txtTitle;
	private EditText editFeekbackContent;//反馈内容
	private Button btnFeekbackSubmission;
	private Button btnWX;
	private LocationApplication locapplication;
	/**
	 * Built as a field initializer while the activity is constructed on the main thread, so it
	 * binds to the main looper and its toasts run on the UI thread even though the messages come
	 * from the submission thread.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case FEEDBACK_SUCCESS:
					Toast.makeText(FeedbackActivity.this,"提交反馈信息成功",Toast.LENGTH_SHORT).show();
					break;
				case FEEDBACK_FAILED:
					Toast.makeText(FeedbackActivity.this,"提交反馈信息失败",Toast.LENGTH_SHORT).show();
					break;
			}
			super.handleMessage(msg);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_menu_more_feedback);
		locapplication = LocationApplication.getInstance();
		txtTitle = (TextView)findViewById(R.id.id_activity_title_header_title_txt);
		btnBack = (ImageView)findViewById(R.id.id_activity_title_header_back);
		txtTitle.setText(R.string.menu_more_feedback);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();// 跳到上一个界面
			}
		});
		editFeekbackContent = (EditText)findViewById(R.id.id_menu_feedback_activity_content_edit);
		btnFeekbackSubmission= (Button)findViewById(R.id.id_menu_feekback_activity_content_btn_ok);
		editFeekbackContent.addTextChangedListener(mFeekbackContentWatcher);
		btnFeekbackSubmission.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Each click starts its own thread, so several quick clicks send several requests
				// and each posts its own toast.
				Thread mThread = new Thread(){
					public void run(){
						feedbackSubmission(locapplication.getResponseUserinfo().getUserid(), editFeekbackContent.getText().toString());
					}
				};
				mThread.start();
			}
		});
	}
	

	@Override
	public void onBackPressed() {
		
		// Routes the back key through the header button so both paths end in the same finish()
		// call.
		btnBack.performClick();
	}
	private TextWatcher mFeekbackContentWatcher=new TextWatcher(){
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		
		
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Reads the EditText's length rather than s, which holds the same text: length 0
			// disables submission and one character enables it again.
			if(editFeekbackContent.length()>0){
				btnFeekbackSubmission.setEnabled(true);
			}
			else{
				btnFeekbackSubmission.setEnabled(false);
			}
		}
	
	};
	
	/**
	 * Runs on the worker thread for the whole request. A 200 reply whose package status is 1 posts
	 * FEEDBACK_SUCCESS. A different status code, an unparsable body, or a protocol or I/O error
	 * each posts FEEDBACK_FAILED.
	 */
	private void feedbackSubmission(String userid,String feedbackContent){
		String url = "";
		String serverIP = "";
		String imei = "";
		serverIP = locapplication.getSeverIP();
		imei = locapplication.getIMEI();
		// An empty value in the application object is read from preferences and written back, so
		// later calls skip the lookup; the IMEI below is handled the same way.
		if(Utils.StringIsEmpty(serverIP))
		{
			serverIP = PreferenceUtil.getInstance(this).getServerIP();
			locapplication.setSeverIP(serverIP);
		}
		if(Utils.StringIsEmpty(imei))
		{
			imei = PreferenceUtil.getInstance(this).getPhoneImei();
			locapplication.setIMEI(imei);			
		}
		
		url = serverIP+"/feedbackApp.action";
		HttpParams httpParameters = new BasicHttpParams();
		// All three limits are 5000 ms: the wait for a pooled connection, the connect, and the gap
		// between reads, so a silent server ends in an IOException.
		ConnManagerParams.setTimeout(httpParameters, 5000);
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		String userAgent = "android";
		HttpProtocolParams.setUserAgent(httpParameters, userAgent);
		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httpRequest = new HttpPost(url);
		// Every field is a UTF-8 text part; content, userid and imei vary per call, while version,
		// system and output are fixed strings.
		MultipartEntity multipartContent = new MultipartEntity();
		ContentBody content = null;
		try {
			//添加反馈信息到服务器
			content = new StringBody(feedbackContent,Charset.forName(HTTP.UTF_8));
			multipartContent.addPart("content",content);
			//添加用户ID到服务器
			content = new StringBody(userid,Charset.forName(HTTP.UTF_8));
			multipartContent.addPart("userid",content);
			//添加手机IMEI码到服务器
			content = new StringBody(imei,Charset.forName(HTTP.UTF_8));
			multipartContent.addPart("imei",content);
			//添加手机APP 版本号到服务器
			content = new StringBody("2.5.0",Charset.forName(HTTP.UTF_8));
			multipartContent.addPart("version",content);
			//添加手机APP为Android系统到服务器
			content = new StringBody("android",Charset.forName(HTTP.UTF_8));
			multipartContent.addPart("system",content);
			//添加手机APP连接服务器的反馈数据格式到服务器
			content = new StringBody("xml",Charset.forName(HTTP.UTF_8));
			multipartContent.addPart("output",content);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		httpRequest.setEntity(multipartContent);	
		HttpResponse response;
		try {
			response = httpclient.execute(httpRequest);
			if(response.getStatusLine().getStatusCode() == 200){
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				SAXReader reader = new SAXReader();
				// 不解析外部实体
				reader.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				String status ="";
	      	   	String describe ="";
				Document doc;
				try {
					doc = reader.read(is);
					// Only a root <package> whose <status> is "1" counts as success; a reply
					// without them is a failure. describe is read but not shown.
					XPath xpath = DocumentHelper.createXPath("/package");
					List < Element > list = xpath.selectNodes(doc);
					if(!list.isEmpty()){
						Element element = list.get(0);
						status = element.elementText("status");
						describe = element.elementText("describe");
					}
					// Comparing from the "1" side means a status that is null or empty is simply
					// treated as failure.
					if("1".equals(status)){
						mHandler.sendEmptyMessage(FEEDBACK_SUCCESS);
					}
					else
					{
						mHandler.sendEmptyMessage(FEEDBACK_FAILED);
					}
				} catch (DocumentException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(FEEDBACK_FAILED);
				}			
			}
			else
			{
				mHandler.sendEmptyMessage(FEEDBACK_FAILED);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(FEEDBACK_FAILED);
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(FEEDBACK_FAILED);
		}
		finally
		{
			try {
				// A new client is built for each submission, so shutting down its connection
				// manager releases its connections whatever the outcome; the catch keeps a
				// shutdown error inside the thread.
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
