/*
 * Shows a pull-to-refresh list of the user's history warnings fetched from the server. onStart
 * wires up the list, its empty view, the refresh listener and an adapter over warnInfoList, and
 * onResume starts a refresh in code, which calls getHistoryWarnInfo with the logged-in user id.
 * The Volley callbacks either refill warnInfoList or react to the status code, then post a success
 * or failure message to mHandler, which ends the refresh animation and redraws the adapter.
 * Requests carry TAG so that onDetach can cancel any still pending before it drops the application
 * reference.
 */
package com.brivono.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.adapter.WarnInfoListViewAdapter;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.process.NetHistoryWarnUserApp;
import com.brivono.process.ResponseHistoryWarnUserApp;
import com.brivono.util.LogClass;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;
import com.brivono.widget.PullToRefreshBase;
import com.brivono.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentWarnInfo extends Fragment {
	private final static String TAG = "FragmentWarnInfo";

	// 刷新成功
	private static final int REFRESH_WARN_LISTVIEW_ADAPTER_SUCCESSFUL = 0x07;

	// 刷新失败
	private static final int REFRESH_WARN_LISTVIEW_ADAPTER_FAILED = 0x08;

	/**
	 * Application singleton holding the request queue, cached server address, IMEI and user info;
	 * set in onAttach and nulled in onDetach, which is why the callbacks check it for null before
	 * showing a toast.
	 */
	private LocationApplication locapplication;
	// 警告信息列表
	private List<ResponseHistoryWarnUserApp.HistoryWarn> warnInfoList;

	/**
	 * Built in onStart over warnInfoList; mHandler calls notifyDataSetChanged on it after the
	 * response callback has refilled that list.
	 */
	private WarnInfoListViewAdapter warnInfoAdapter;

	/**
	 * Pull-to-refresh wrapper found in onCreateView; warnInfoActualListView is the inner ListView
	 * it exposes through getRefreshableView.
	 */
	private PullToRefreshListView warnInfoListView;
	private ListView warnInfoActualListView;

	private TextView warnInfoEmptyListTextView;

	static FragmentWarnInfo newInstance(int num) {
		FragmentWarnInfo f = new FragmentWarnInfo();

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		locapplication = LocationApplication.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_map_warn_info, container,
				false); // 加载布局
		warnInfoListView = (PullToRefreshListView) view
				.findViewById(R.id.id_warn_info_pull_to_refresh_list);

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

		// Everything from here runs on every onStart, so the empty view, refresh listener, list
		// and adapter are all rebuilt each time the fragment becomes visible again.
		warnInfoActualListView = warnInfoListView.getRefreshableView();

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent; it is added to the page below so that setEmptyView has a view
		// in the hierarchy to show.
		RelativeLayout warnInfoLayout = (RelativeLayout) inflater.inflate(
				R.layout.pull_list_content_empty, null);

		warnInfoEmptyListTextView = (TextView) warnInfoLayout
				.findViewById(R.id.id_pull_list_empty_txt);

		// The empty view's text changes only on the failed-refresh message, where it is set to the
		// network error string. It goes into the page over the list, replacing the one added by
		// the previous start.
		ViewGroup warnInfoPage = (ViewGroup) warnInfoListView.getParent();
		warnInfoPage.removeView(warnInfoActualListView.getEmptyView());
		warnInfoPage.addView(warnInfoLayout);
		warnInfoActualListView.setEmptyView(warnInfoLayout);

		warnInfoListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// Runs when the user pulls down or when onResume calls setRefreshing;
						// without user info no request is sent and only a log line is written.
						LoginResponseUserInfo userInfo = locapplication
								.getResponseUserinfo();

						if (userInfo != null) {

							getHistoryWarnInfo(userInfo.getUserid(), null, null);
						} else {
							LogClass.WriteLogToSdCard(TAG, "user info is null");
						}

					}

				});

		// A new empty list on each start; the adapter gets this same object, which the response
		// callback later clears and refills in place.
		warnInfoList = new ArrayList<ResponseHistoryWarnUserApp.HistoryWarn>();
		// 新建一个适配器，把数据填充给listView
		warnInfoAdapter = new WarnInfoListViewAdapter(getActivity(),
				warnInfoList, warnInfoActualListView);
		warnInfoActualListView.setAdapter(warnInfoAdapter);
		warnInfoActualListView.setSelector(R.drawable.selector_list_view_item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fires the refresh listener as if the user had pulled, so data reloads on every resume;
		// this relies on onStart having set the listener first.
		warnInfoListView.setRefreshing(); // 自动刷新(模拟用户下拉刷新)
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
		// Cancels every request in the shared queue tagged with TAG, and Volley does not deliver
		// responses for cancelled requests, so getHistoryWarnInfo callbacks stop after detach.
		locapplication.reqQueue.cancelAll(TAG);
		locapplication = null;
	}

	/**
	 * 获取历史预警信息
	 */
	private void getHistoryWarnInfo(String userid, String beginTime,
			String endTime) {
		// Server address and IMEI come from the application cache, falling back to stored
		// preferences and writing the value back so later calls skip that lookup.
		String serverIp = locapplication.getSeverIP();
		String imei = null;

		if (Utils.StringIsEmpty(serverIp)) {
			serverIp = PreferenceUtil.getInstance(getActivity()).getServerIP();
			locapplication.setSeverIP(serverIp);
		}

		imei = locapplication.getIMEI();
		if (Utils.StringIsEmpty(imei)) {
			imei = PreferenceUtil.getInstance(getActivity()).getPhoneImei();
			locapplication.setIMEI(imei);
		}

		// The time range is added only when both ends are non-empty, so the refresh listener's
		// call with two nulls asks for the unfiltered history.
		Map<String, String> map = new HashMap<String, String>();
		map.put("output", "xml");
		map.put("userid", userid);

		// 当两者都有数据时，加入开始与结束时间
		if (Utils.StringIsNotEmpty(beginTime)
				&& Utils.StringIsNotEmpty(endTime)) {
			map.put("begintime", beginTime);
			map.put("endtime", endTime);
		}
		map.put("imei", imei);

		StringBuffer buffer = new StringBuffer();

		// The URL is the server address, then the action path, then whatever Utils.Map2String
		// renders from the map; spaces are then encoded, so a value "a b" becomes "a%20b".
		buffer.append(serverIp + "/alertHistoryUserApp.action");
		buffer.append(Utils.Map2String(map));

		// 处理地址中的空格
		String url = buffer.toString().replace(" ", "%20");

		NetHistoryWarnUserApp request = new NetHistoryWarnUserApp(url,
				null, new Response.Listener<ResponseHistoryWarnUserApp>() {

					@Override
					public void onResponse(
							ResponseHistoryWarnUserApp responseHistoryWarnUserApp) {
						// Status "1" is success: old entries are cleared and the new ones copied
						// into the list the adapter holds; the success message is sent only when
						// both lists are non-null.
						if ("1".equalsIgnoreCase(responseHistoryWarnUserApp
								.getStatus())) {
							List<ResponseHistoryWarnUserApp.HistoryWarn> historyWarn = responseHistoryWarnUserApp
									.getHistoryWarnList();
							if (historyWarn != null && warnInfoList != null) {
								// 清除上次获取的信息
								warnInfoList.clear();
								for (int i = 0; i < historyWarn.size(); i++) {
									ResponseHistoryWarnUserApp.HistoryWarn info = historyWarn.get(i);
									warnInfoList.add(info);
								}

								Message m = new Message();
								m.what = REFRESH_WARN_LISTVIEW_ADAPTER_SUCCESSFUL;
								mHandler.sendMessage(m);
							}
						} else if ("-1".equalsIgnoreCase(responseHistoryWarnUserApp
								.getStatus())) {
							// Failed(登录失败)
							if (locapplication != null)
								Toast.makeText(
										locapplication.getApplicationContext(),
										"获取告警信息:"
												+ responseHistoryWarnUserApp
														.getDescribe(),
										Toast.LENGTH_LONG).show();
							else
								LogClass.WriteLogToSdCard(TAG,
										"locapplication is null");

							// 清除本地登录标记
							PreferenceUtil.getInstance(getActivity())
									.clearUserIdInfo();

							// Status "-1": after the toast and clearing the stored user id info,
							// the login screen opens and the background service is stopped by its
							// action name; no message is sent to mHandler on this path.
							Intent intent = new Intent();
							intent.setClass(getActivity(), LoginActivity.class);
							startActivity(intent);

							// 停止后台运行的service
							Intent intentService = new Intent();
							intentService.setAction("com.RequestInfo.SERVICE");
							getActivity().stopService(intentService);
						} else if ("11".equalsIgnoreCase(responseHistoryWarnUserApp
								.getStatus())) {
							if (locapplication != null)
								Toast.makeText(
										locapplication.getApplicationContext(),
										"获取告警信息:"
												+ responseHistoryWarnUserApp
														.getDescribe(),
										Toast.LENGTH_LONG).show();
							else
								LogClass.WriteLogToSdCard(TAG,
										"locapplication is null");

							// Status "11" shows the description and opens the login screen but,
							// unlike "-1", keeps the stored user id info and leaves the service
							// running.
							Intent intent = new Intent();
							intent.setClass(getActivity(), LoginActivity.class);
							startActivity(intent);
						} else {
							if (locapplication != null)
								Toast.makeText(
										locapplication.getApplicationContext(),
										"获取告警信息:"
												+ responseHistoryWarnUserApp
														.getDescribe(),
										Toast.LENGTH_LONG).show();
							else
								LogClass.WriteLogToSdCard(TAG,
										"locapplication is null");

							// Any other status counts as a failed refresh; mHandler then ends the
							// refresh and puts the network error text in the empty view.
							Message m = new Message();
							m.what = REFRESH_WARN_LISTVIEW_ADAPTER_FAILED;
							mHandler.sendMessage(m);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (locapplication != null)
							Toast.makeText(
									locapplication.getApplicationContext(),
									"获取告警信息:"
											+ getResources().getString(
													R.string.net_error),
									Toast.LENGTH_LONG).show();
						else
							LogClass.WriteLogToSdCard(TAG,
									"locapplication is null");

						// Any VolleyError takes the same failure path as an unknown status, after
						// a toast with the network error string.
						Message m = new Message();
						m.what = REFRESH_WARN_LISTVIEW_ADAPTER_FAILED;
						mHandler.sendMessage(m);
					}
				});

		// Volley's DefaultRetryPolicy with 5000 ms, 2 retries and multiplier 1.0 adds the current
		// timeout to itself on each retry: 5000, then 10000, then 20000 ms, over up to three
		// attempts.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(5000, 2, 1.0f); // 超时重发,可以设置超时时间与重发次数
		request.setRetryPolicy(retryPolicy);

		request.setTag(TAG);
		locapplication.reqQueue.add(request);
	}

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the fragment; the response callbacks only send what codes here, and the list views are
	 * updated only in this method.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_WARN_LISTVIEW_ADAPTER_SUCCESSFUL:
				if (warnInfoListView != null) {
					if (warnInfoAdapter != null) {
						// Ends the refresh animation and redraws from warnInfoList; on success the
						// empty view's text is left as it was.
						warnInfoListView.onRefreshComplete(); // 结束刷新
						warnInfoAdapter.notifyDataSetChanged();
					}
				}
				break;
			// The refresh is completed only when the empty-view text, set in onStart, also exists.
			case REFRESH_WARN_LISTVIEW_ADAPTER_FAILED:
				if (warnInfoListView != null) {
					if (warnInfoAdapter != null) {
						if (warnInfoEmptyListTextView != null) {
							warnInfoListView.onRefreshComplete(); // 结束刷新
							warnInfoAdapter.notifyDataSetChanged();
							warnInfoEmptyListTextView.setText(R.string.net_error);
						}

					}
				}

				break;

			}

			super.handleMessage(msg);
		}
	};
}
