/*
 * Shows a menu as a grid of icon-and-label cells and, for the tapped cell, starts a screen or the
 * share sheet. onAttach fetches the application singleton, and onCreateView fills a SimpleAdapter
 * from the parallel images and texts arrays. gvItemClickListener maps the clicked position to an
 * action by index, so the cell order, the array order and the switch cases must stay aligned. The
 * other lifecycle overrides only call the superclass.
 */
package com.brivono.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.torrelia.location.R;
import com.brivono.LocationApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentMoreMenu extends Fragment {
	private static final String TAG = "FragmentMoreMenu";
	private LocationApplication locapplication;
	/**
	 * Number of grid cells built; each index i below it reads images[i] and texts[i], so both
	 * arrays need at least this many entries or an ArrayIndexOutOfBoundsException is thrown.
	 */
	private int mGridViewNum = 9;
	private GridView mGridView;

	/**
	 * Parallel to texts: index i gives the icon for the label at the same index and for case i in
	 * gvItemClickListener.
	 */
	private static final int[] images = new int[] {
			R.drawable.moreviewinfo,
			R.drawable.accmaghardware,
			R.drawable.moreviewvip,
			R.drawable.moreviewshare,
			R.drawable.moreviewfb,
			R.drawable.moreofflinemap,
			R.drawable.moreviewhelp,
			R.drawable.moreviewconfig,
			R.drawable.moreviewabout,
			R.drawable.moreviewlogout };
	private static final String[] texts = new String[] {
			"个人资料",
			"购买智能设备",
			"购买会员服务",
			"推荐给朋友",
			"用户反馈",
			"离线地图",
			"帮助",
			"系统设置",
			"关于",
			"切换用户" };

	/**
	 * Factory with no arguments, so nothing is passed in a Bundle; all state is built in the
	 * lifecycle callbacks.
	 */
	static FragmentMoreMenu newInstance() {
		FragmentMoreMenu f = new FragmentMoreMenu();
		return f;
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		// Fetched here because onCreateView and showShare both read locapplication, and onAttach
		// runs before either.
		locapplication = LocationApplication.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_map_menu_more, container,
				false);
		mGridView = (GridView)view.findViewById(R.id.id_moreview_gridView);
		//生成动态数组，加入数据
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		// Builds one row map per cell under the keys itemImage and itemText, which the
		// SimpleAdapter created next binds in that order to the image and text views of
		// list_item_gridview_row.
		for(int i=0;i<mGridViewNum;i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", images[i]);//添加图像资源的ID  
            map.put("itemText", texts[i]);//按序号做ItemText   
            lstImageItem.add(map);
		}
		
		//生成适配器的ImageItem 与动态数组的元素相对应  
        SimpleAdapter gvsimpleAdapter = new SimpleAdapter(locapplication.getApplicationContext(), lstImageItem,// 数据源   
            R.layout.list_item_gridview_row,//ImageItem的xml实现  
            new String[] {"itemImage","itemText"},//动态数组与ImageItem对应的子项          
           new int[] {R.id.gridview_itemImage,R.id.gridview_itemText});//ImageItem的XML文件里面的一个ImageView,一个TextView ID  
        //添加并且显示  
        mGridView.setAdapter(gvsimpleAdapter);
        //添加消息处理  
        mGridView.setOnItemClickListener(new gvItemClickListener());
		return view;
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
	}

	@Override
	public void onResume() {
		super.onResume();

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
	}
	//gridview 单击响应
	class gvItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position,
				long id) {
			Intent intent  = new Intent();
			// position is the cell index from the adapter, so case n handles the cell built from
			// images[n] and texts[n]; a position with no case does nothing.
			switch(position)
			{
				case 0:
					intent.setClass(getActivity(), CurrentUserAccountActivity.class);
					startActivity(intent);
					break;
				case 1://智能设备
					intent.setClass(getActivity(), HardWareActivity.class);
					startActivity(intent);
					break;
				case 2://会员服务
					intent.setClass(getActivity(), VipServiceActivity.class);
					startActivity(intent);
					break;
				case 3://分享
					// Sharing stays on this screen and shows the share sheet instead of starting
					// an activity.
					showShare();
					break;
				case 4://反馈
					intent.setClass(getActivity(), FeedbackActivity.class);
					startActivity(intent);
					break;
				case 5:
					intent.setClass(getActivity(), OfflineMapActivity.class);
					startActivity(intent);
					break;
				case 6://帮助
					intent.setClass(getActivity(), HelpActivity.class);
					startActivity(intent);
					break;
				case 7://系统设置
					intent.setClass(getActivity(), SystemSetActivity.class);
					startActivity(intent);
					break;
				case 8://关于
					intent.setClass(getActivity(), AppVersionActivity.class);
					startActivity(intent);
					break;
				case 9://切换用户
					// Clears this fragment's application reference and marks the login intent with
					// the FragmentMoreMenu extra set to SaveUserInfo. It then finishes the host
					// activity so that activity leaves the back stack.
					locapplication = null;
					intent.setClass(getActivity(), LoginActivity.class);
					intent.putExtra("FragmentMoreMenu", "SaveUserInfo");
					startActivity(intent);
					getActivity().finish();
					break;
			}
			
		}
	}
	/**
	 * 分享程序
	 */
	private void showShare() {
		// Each call builds a new OnekeyShare; the custom SMS entry's listener captures this
		// instance so it can close the same sheet after handing off to the SMS app.
		OnekeyShare oks = new OnekeyShare();

		oks.setNotification(R.drawable.ic_launcher,
				getActivity().getString(R.string.app_name));
		oks.setAddress(""); // 信息分享电话号码和邮箱的地址

		oks.setTitle(getActivity().getString(R.string.app_name));// 分享标题
		oks.setTitleUrl("http://app.example/mobile.jsp"); // 标题的超链接
		oks.setText(getActivity().getString(R.string.share_short_txt_content));
		// The same TEST_IMAGE path serves as both the shared image and the attached file.
		oks.setImagePath(locapplication.TEST_IMAGE);// 分享sdcard目录下面的图片 //确保SDcard下面存在此张图片
		oks.setUrl("http://app.example/mobile.jsp");
		oks.setFilePath(locapplication.TEST_IMAGE);
		oks.setSilent(false);
		Bitmap enableLogo = BitmapFactory.decodeResource(
				getActivity().getResources(), R.drawable.logo_shortmessage);
		String label = getActivity().getResources().getString(
				R.string.shortmessage);
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				// 得到一个用于发送短信的Uri
				Uri smsToUri = Uri.parse("smsto:");
				Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,
						smsToUri);
				// 取得短信body内容
				String smsBody = getString(R.string.share_short_txt_content);
				// 把获取到的短信body内容值put到Intent中
				intent.putExtra("sms_body", smsBody);
				// 跳转至调用系统发送短信的窗口中
				startActivity(intent);
				oks.finish();

			}
		};
		oks.setCustomerLogo(enableLogo, label, listener);
		oks.show(getActivity());
	}
	/**
	 * 分享微信
	 */
	private void shareWechat() {
		// Shares text and an image straight to WeChat Moments through ShareSDK without the
		// OnekeyShare sheet. The listener's callbacks are empty, so completion, error and cancel
		// are all ignored.
		WechatMoments.ShareParams wechatSP = new WechatMoments.ShareParams();
		wechatSP.setText(
				getActivity().getString(R.string.share_short_txt_content));
		wechatSP.setImagePath(locapplication.TEST_IMAGE);// 确保SDcard下面存在此张图片
		Platform plat = null;
		plat = ShareSDK.getPlatform(getActivity(), WechatMoments.NAME);
		plat.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
			}

			@Override
			public void onComplete(Platform arg0, int arg1,
					HashMap<String, Object> arg2) {
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
			}
		});
		// 执行图文分享
		plat.share(wechatSP);
	}
}
