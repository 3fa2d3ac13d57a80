/*
 * Shows a waiting screen that logs in with the user id and password stored in preferences, then
 * loads the data the main screen needs before opening it. onCreate starts
 * loginUsernameAndPassword. If the server answers with remind set to "1",
 * isloginUsernameAndPassword sends the same login again with islogin=1. A successful login reaches
 * loginSuccessful, which saves auto-login, sets up push notifications and starts two requests at
 * once: getAllMember for the member list and getMonitorUserLocation for monitored users. Only the
 * monitor path goes on: a background thread fetches weather for each distinct city and signals
 * mHandler, which hides the progress bar and runs checkGpsAndHintOpenGps before startServiceAndMap
 * opens the main tab screen. Failed logins stop the two background services, clear the stored
 * credentials and either return to LoginActivity or show the server's message.
 */
package com.brivono.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.CustomPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.date.UserIdAndPasswordInfo;
import com.brivono.process.NetLoginUserApp;
import com.brivono.process.NetMonitorUserApp;
import com.brivono.process.NetSearchChildUserApp;
import com.brivono.process.ResponseLoginUserApp;
import com.brivono.process.ResponseMonitorUserApp;
import com.brivono.process.ResponseMonitorUserApp.MonitorUser;
import com.brivono.process.ResponseSearchChildUserApp;
import com.brivono.process.ResponseSearchChildUserApp.ChildUser;
import com.brivono.util.LogClass;
import com.brivono.util.MD5;
import com.brivono.util.PhoneUtil;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.PropertiesUtil;
import com.brivono.util.Utils;
import com.brivono.util.XmlParser;
import com.brivono.widget.PopupDialog;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginWaitActivity extends Activity {
    /**
     * Used as the log tag and also set as the Volley tag on the monitor and member requests, so
     * those two requests are grouped under this name in the shared queue.
     */
    private static final String TAG = "LoginWaitActivity";
    private ProgressBar waitBar;
    private TextView infoTxt;
    private RelativeLayout layoutTitleArea;

    private LocationApplication locapplication;
    /**
     * Message code the weather thread posts to mHandler once it has queried every distinct city;
     * it is the only code mHandler acts on.
     */
    private static final int GET_WEATHER_INFO_SUCESS = 12;
    private TextView txtTitle;
    /**
     * Credentials read from preferences in onCreate and read again in loginSuccessful; the retry
     * dialog and the remind path read this field rather than their own parameters, so every
     * repeated login sends the stored id and password.
     */
    private UserIdAndPasswordInfo userinfo;

    private ImageView btnBack;
    /**
     * Kept in a field so the dialog's own button listeners can dismiss it; a new dialog is built
     * on each network error.
     */
    private PopupDialog popLoginErrorDia;
    private PopupDialog popGpsDialog;
    /**
     * Request code for the system location settings screen; onActivityResult matches on it to
     * resume the flow after the user returns.
     */
    private static final int SETTING_GPS_REQUEST_CODE = 11;
    /**
     * Whether the GPS hint should be shown; loaded from preferences, inverted by the dialog's
     * checkbox and written back when either dialog button is pressed.
     */
    private boolean isCheckGPSOpened = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LogClass.WriteLogToSdCard(TAG,"onCreate");
        setContentView(R.layout.activity_login_wait);

        layoutTitleArea = (RelativeLayout) findViewById(R.id.id_login_wait_title_header);

        txtTitle = (TextView) findViewById(R.id.id_activity_title_header_title_txt);
        btnBack = (ImageView) findViewById(R.id.id_activity_title_header_back);
        // The back arrow sits in the title header, which is shown only after a failed login, so it
        // gives the user a way back to the login form.
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginWaitActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // The header starts hidden and is made visible only on the error paths, so a normal login
        // shows just the progress bar and message.
        layoutTitleArea.setVisibility(View.GONE);

        waitBar = (ProgressBar) findViewById(R.id.id_login_wait_bar);
        infoTxt = (TextView) findViewById(R.id.id_login_wait_txt_info);

        locapplication = LocationApplication.getInstance();
        userinfo = (PreferenceUtil.getInstance(this)).getUserId();
        // With an empty id or password no request is sent: the error text and header are shown,
        // and the progress bar stays in its layout default.
        if (!Utils.StringIsNotEmpty(userinfo.getUserid()) || !Utils.StringIsNotEmpty(userinfo.getUserPassword())) {
            infoTxt.setText(R.string.login_userphone_or_password_empty);
            layoutTitleArea.setVisibility(View.VISIBLE);
            txtTitle.setText(R.string.login_error);
        } else {
            waitBar.setVisibility(View.VISIBLE);
            loginUsernameAndPassword(userinfo.getUserid(), userinfo.getUserPassword());
        }
        // Runs on both branches, after any login request has only been queued, so it completes
        // before any response callback can run.
        locapplication.initMemberNum();
    }

    @Override
    public void onBackPressed() {
        // Opens the login form first; super.onBackPressed then finishes this activity in the usual
        // way.
        Intent intent = new Intent();
        intent.setClass(LoginWaitActivity.this, LoginActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }

    // 带 islogin 参数再次发送登录请求
    private void isloginUsernameAndPassword(String userid, String password, final String islogin) {
        // The server address and IMEI cached in the application object can be empty, for example
        // after the process restarts; in that case they are read from preferences and cached again
        // for later requests.
        String seveIP = locapplication.getSeverIP();
        String imei = locapplication.getIMEI();

        if (Utils.StringIsEmpty(seveIP)) {
            PreferenceUtil preference = PreferenceUtil.getInstance(LoginWaitActivity.this);
            seveIP = preference.getServerIP();
            locapplication.setSeverIP(seveIP);
        }
        if (Utils.StringIsEmpty(imei)) {
            PreferenceUtil preference = PreferenceUtil.getInstance(LoginWaitActivity.this);
            imei = preference.getPhoneImei();
            locapplication.setIMEI(imei);
        }
        // Only the MD5 digest of the password is sent, and it goes in the request body under
        // "pwd", not in the query string.
        String md = MD5.getMD5Str(password);// 密码 md5加密
        Map<String, String> params = new HashMap<String, String>();

        params.put("output", "xml");
        params.put("userid", userid);
        params.put("system", "android");
        // The one-argument URLEncoder.encode uses the platform's default charset to escape the
        // device model for the query string.
        params.put("mobilemodel", URLEncoder.encode(PhoneUtil.getPhoneModel(LoginWaitActivity.this)));
        params.put("version", "2.5.0");
        params.put("imei", imei);
        params.put("islogin", islogin);
        params.put("issecurity", "1");

        StringBuffer strbuf = new StringBuffer();
        // The query text built by Utils.Map2String is appended directly after the action path, so
        // the map must already hold every query parameter.
        strbuf.append(seveIP + "/loginUserApp.action");
        strbuf.append(Utils.Map2String(params));

        String url = strbuf.toString();
        // 使用第三方库vollery请求网络
        Map<String, String> body = new HashMap<String, String>();
        body.put("pwd", md);
        NetLoginUserApp req = new NetLoginUserApp(url, body, new Response.Listener<ResponseLoginUserApp>() {

            public void onResponse(ResponseLoginUserApp response) {
                // Status "1" is success: the server fields are copied into a LoginResponseUserInfo
                // that is kept both in the application object and in preferences, and
                // loginSuccessful then reads the user id back from the application object.
                if ("1".equalsIgnoreCase(response.getStatus())) {
                    LoginResponseUserInfo rep = new LoginResponseUserInfo();
                    rep.setUserid(response.getUserid());
                    rep.setRoletype(response.getRoletype());
                    rep.setMonitorright(response.getMonitorright());
                    rep.setNikename(response.getNikename());
                    rep.setHeadImg(response.getHeadImg());
                    rep.setTelephone(response.getTelephone());
                    rep.setMail(response.getMail());
                    rep.setDatatype(response.getDatatype());
                    rep.setValiddate(response.getValiddate());
                    rep.setUpmodel(response.getUpmodel());
                    rep.setUpmodeltime(response.getUpmodeltime());
                    rep.setPowermodelstatus(response.getPowermodelstatus());
                    rep.setIsChat(response.getIsChat());
                    rep.setChatDetail(response.getChatDetail());

                    locapplication.setResponseUserinfo(rep);
                    (PreferenceUtil.getInstance(LoginWaitActivity.this)).setUpModelInfo(rep);
                    loginSuccessful();
                } else if ("11".equalsIgnoreCase(response.getStatus())) {
                    Intent intentService = new Intent();
                    intentService.setAction("com.RequestInfo.SERVICE");
                    stopService(intentService);
                    Intent intentTimelyService = new Intent();
                    intentTimelyService.setAction("com.RequestTimelyWarn.SERVICE");
                    stopService(intentTimelyService);
                    PreferenceUtil.getInstance(getApplicationContext()).clearUserIdInfo();
                    Intent intent2 = new Intent();
                    intent2.setClass(LoginWaitActivity.this, LoginActivity.class);
                    startActivity(intent2);
                    finish();

                } else {
                    Intent intentService = new Intent();
                    intentService.setAction("com.RequestInfo.SERVICE");
                    stopService(intentService);
                    Intent intentTimelyService = new Intent();
                    intentTimelyService.setAction("com.RequestTimelyWarn.SERVICE");
                    stopService(intentTimelyService);
                    PreferenceUtil.getInstance(getApplicationContext()).clearUserIdInfo();

                    infoTxt.setText(response.getDescribe());
                    layoutTitleArea.setVisibility(View.VISIBLE);
                    txtTitle.setText(R.string.login_error);

                    // The user record is read again after clearing; if it still has auto-login on,
                    // it is saved with auto-login off so the next launch does not try again
                    // automatically.
                    PreferenceUtil preference = PreferenceUtil.getInstance(LoginWaitActivity.this);
                    UserIdAndPasswordInfo uinfo = preference.getUserId();
                    if (uinfo.isAutoLogin()) {
                        uinfo.setAutoLogin(false);
                        preference.setUserId(uinfo);
                    }
                }
            }

        }, new Response.ErrorListener() {
            // Called when the request fails even after the retries allowed by the policy below;
            // the dialog lets the user retry or leave.
            public void onErrorResponse(VolleyError error) {
                popLoginErrorDia = new PopupDialog(LoginWaitActivity.this);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout popview = (RelativeLayout) inflater.inflate(R.layout.popup_view_message_two_button, null);
                popLoginErrorDia.setDialogView(popview);
                popLoginErrorDia.setDialogTitle(R.string.dialog_title_hint);
                TextView tviewMessage = (TextView) popview.findViewById(R.id.id_account_del_childuser_message);
                TextView tviewOK = (TextView) popview.findViewById(R.id.id_account_del_childuser_ok);
                TextView tviewCancel = (TextView) popview.findViewById(R.id.id_account_del_childuser_cancel);
                tviewMessage.setText(R.string.login_error_again);
                tviewOK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popLoginErrorDia.dismiss();
                        waitBar.setVisibility(View.VISIBLE);
                        // The retry starts again from the first-stage login without islogin, even
                        // when this dialog was raised by the second-stage request.
                        loginUsernameAndPassword(userinfo.getUserid(), userinfo.getUserPassword());
                    }
                });
                tviewCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popLoginErrorDia.dismiss();
                        finish();
                    }
                });
                popLoginErrorDia.show();

            }
        });
        // Sets a 3000 ms timeout, 2 retries and a backoff multiplier of 1.0. Volley adds timeout
        // times multiplier on each retry, so attempts wait 3000, then 6000, then 12000 ms, up to
        // about 21 seconds before the error listener runs.
        RetryPolicy mRetryPolicy = new DefaultRetryPolicy(
                3000,
                2,
                1.0F);
        req.setRetryPolicy(mRetryPolicy);
        // The request is queued on the application-wide Volley queue; its listeners run later,
        // after this method has returned.
        locapplication.reqQueue.add(req);
    }

    /**
     * First-stage login; it sends the same query as isloginUsernameAndPassword except that it has
     * no islogin parameter.
     */
    private void loginUsernameAndPassword(String userid, String password) {
        String seveIP = locapplication.getSeverIP();
        String imei = locapplication.getIMEI();

        if (Utils.StringIsEmpty(seveIP)) {
            PreferenceUtil preference = PreferenceUtil.getInstance(LoginWaitActivity.this);
            seveIP = preference.getServerIP();
            locapplication.setSeverIP(seveIP);
        }
        if (Utils.StringIsEmpty(imei)) {
            PreferenceUtil preference = PreferenceUtil.getInstance(LoginWaitActivity.this);
            imei = preference.getPhoneImei();
            locapplication.setIMEI(imei);
        }
        String md = MD5.getMD5Str(password);// 密码 md5加密
        Map<String, String> params = new HashMap<String, String>();

        params.put("output", "xml");
        params.put("userid", userid);
        params.put("system", "android");
        params.put("mobilemodel", URLEncoder.encode(PhoneUtil.getPhoneModel(LoginWaitActivity.this)));
        params.put("version", "2.5.0");
        params.put("imei", imei);
        params.put("issecurity", "1");

        StringBuffer strbuf = new StringBuffer();
        strbuf.append(seveIP + "/loginUserApp.action");
        strbuf.append(Utils.Map2String(params));

        String url = strbuf.toString();
        // 使用第三方库vollery请求网络
        Map<String, String> body = new HashMap<String, String>();
        body.put("pwd", md);
        NetLoginUserApp req = new NetLoginUserApp(url, body, new Response.Listener<ResponseLoginUserApp>() {

            public void onResponse(ResponseLoginUserApp response) {
                if ("1".equalsIgnoreCase(response.getStatus())) {
                    // A remind value of "1" discards this response and sends the second-stage
                    // login with islogin "1"; only that second response's user data is stored.
                    if ("1".equalsIgnoreCase(response.getRemind())) {
                        isloginUsernameAndPassword(userinfo.getUserid(), userinfo.getUserPassword(), "1");
                    } else {
                        LoginResponseUserInfo rep = new LoginResponseUserInfo();
                        rep.setUserid(response.getUserid());
                        rep.setRoletype(response.getRoletype());
                        rep.setMonitorright(response.getMonitorright());
                        rep.setNikename(response.getNikename());
                        rep.setHeadImg(response.getHeadImg());
                        rep.setTelephone(response.getTelephone());
                        rep.setMail(response.getMail());
                        rep.setDatatype(response.getDatatype());
                        rep.setValiddate(response.getValiddate());
                        rep.setUpmodel(response.getUpmodel());
                        rep.setUpmodeltime(response.getUpmodeltime());
                        rep.setPowermodelstatus(response.getPowermodelstatus());
                        rep.setIsChat(response.getIsChat());
                        rep.setChatDetail(response.getChatDetail());

                        locapplication.setResponseUserinfo(rep);
                        (PreferenceUtil.getInstance(LoginWaitActivity.this)).setUpModelInfo(rep);
                        loginSuccessful();
                    }

                } else if ("11".equalsIgnoreCase(response.getStatus())) {
                    Intent intentService = new Intent();
                    intentService.setAction("com.RequestInfo.SERVICE");
                    stopService(intentService);
                    Intent intentTimelyService = new Intent();
                    intentTimelyService.setAction("com.RequestTimelyWarn.SERVICE");
                    stopService(intentTimelyService);
                    PreferenceUtil.getInstance(getApplicationContext()).clearUserIdInfo();
                    Intent intent2 = new Intent();
                    intent2.setClass(LoginWaitActivity.this, LoginActivity.class);
                    startActivity(intent2);
                    finish();
                } else {
                    Intent intentService = new Intent();
                    intentService.setAction("com.RequestInfo.SERVICE");
                    stopService(intentService);
                    Intent intentTimelyService = new Intent();
                    intentTimelyService.setAction("com.RequestTimelyWarn.SERVICE");
                    stopService(intentTimelyService);
                    PreferenceUtil.getInstance(getApplicationContext()).clearUserIdInfo();

                    infoTxt.setText(response.getDescribe());
                    layoutTitleArea.setVisibility(View.VISIBLE);
                    txtTitle.setText(R.string.login_error);

                    PreferenceUtil preference = PreferenceUtil.getInstance(LoginWaitActivity.this);
                    UserIdAndPasswordInfo uinfo = preference.getUserId();
                    if (uinfo.isAutoLogin()) {
                        uinfo.setAutoLogin(false);
                        preference.setUserId(uinfo);
                    }
                }
            }

        }, new Response.ErrorListener() {
            // Same retry dialog as in the second-stage login; OK resends this first-stage request
            // with the stored credentials.
            public void onErrorResponse(VolleyError error) {
                popLoginErrorDia = new PopupDialog(LoginWaitActivity.this);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout popview = (RelativeLayout) inflater.inflate(R.layout.popup_view_message_two_button, null);
                popLoginErrorDia.setDialogView(popview);
                popLoginErrorDia.setDialogTitle(R.string.dialog_title_hint);
                TextView tviewMessage = (TextView) popview.findViewById(R.id.id_account_del_childuser_message);
                TextView tviewOK = (TextView) popview.findViewById(R.id.id_account_del_childuser_ok);
                TextView tviewCancel = (TextView) popview.findViewById(R.id.id_account_del_childuser_cancel);
                tviewMessage.setText(R.string.login_error_again);
                tviewOK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popLoginErrorDia.dismiss();
                        waitBar.setVisibility(View.VISIBLE);
                        loginUsernameAndPassword(userinfo.getUserid(), userinfo.getUserPassword());
                    }
                });
                tviewCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popLoginErrorDia.dismiss();
                        finish();
                    }
                });
                popLoginErrorDia.show();

            }
        });
        // Same policy as the second-stage login: 3000 ms first timeout, doubling on each of the 2
        // retries.
        RetryPolicy mRetryPolicy = new DefaultRetryPolicy(
                3000,
                2,
                1.0F);
        req.setRetryPolicy(mRetryPolicy);
        locapplication.reqQueue.add(req);
    }

    /**
     * Marks the stored credentials for auto-login, tags the push service with the user id,
     * registers the custom notification layout and then starts the member and monitor requests.
     * Both requests are queued at once; only the monitor response moves the user on to the main
     * screen.
     */
    private void loginSuccessful() {
        // 把登录的用户、密码信息保存在本地
        PreferenceUtil preference = PreferenceUtil.getInstance(this);
        // The credentials are read again from preferences so that auto-login is set on the stored
        // record before it is saved a few lines below.
        userinfo = preference.getUserId();
        userinfo.setAutoLogin(true);

        String uid = userinfo.getUserid();
        // The push tag is set only when a stored user id exists; a null id skips the tag but the
        // rest of the setup still runs.
        if (uid != null) {
            LocationApplication.getInstance().initJPushTag(uid);
        }

        // 指定定制的 Notification Layout
        CustomPushNotificationBuilder builder = new CustomPushNotificationBuilder(
                this, R.layout.jp_notification_item_info_row, R.drawable.ic_launcher,
                R.id.id_jp_notification_title, R.id.id_jp_notification_list_item_txt_content);

        // 指定最顶层状态栏小图标
        builder.statusBarDrawable = R.drawable.ic_launcher;
        // 指定下拉状态栏时显示的通知图标
        builder.layoutIconDrawable = R.drawable.ic_launcher;

        // Registers the builder under id 2, so push notifications that ask for builder 2 use the
        // custom layout and icons set above.
        JPushInterface.setPushNotificationBuilder(2, builder);

        // Saved only after the push setup, with auto-login now true, so the next launch can log in
        // without the form.
        preference.setUserId(userinfo);

        // The member list request uses the stored id and password, while the monitor request below
        // uses the id the server returned, which loginSuccessful's callers store in the
        // application object just before calling it.
        getAllMember(userinfo.getUserid(), userinfo.getUserPassword());

        getMonitorUserLocation(locapplication.getResponseUserinfo().getUserid());
    }

    /**
     * Final step of the flow: starts both background services by action name, opens the main tab
     * screen and finishes this activity so Back does not return to the waiting screen. It is
     * reached from the GPS check, from either GPS dialog button or from onActivityResult.
     */
    private void startServiceAndMap() {
        Intent intentService = new Intent();
        intentService.setAction("com.RequestInfo.SERVICE");
        startService(intentService);

        Intent intentTimelyService = new Intent();
        intentTimelyService.setAction("com.RequestTimelyWarn.SERVICE");
        startService(intentTimelyService);

        Intent intentMap = new Intent();
        intentMap.setClass(LoginWaitActivity.this, FragmentActivityMainTab.class);
        startActivity(intentMap);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any resultCode continues the flow, because the settings screen returns no usable result
        // and the user may or may not have turned GPS on.
        if (requestCode == SETTING_GPS_REQUEST_CODE) {
            //设置完成后返回到原来的界面
            startServiceAndMap();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decides whether to warn that GPS is off before opening the main screen. The dialog appears
     * only when the saved preference allows the hint and the GPS provider is disabled; in every
     * other case startServiceAndMap runs at once.
     */
    private void checkGpsAndHintOpenGps() {

        PreferenceUtil preference = PreferenceUtil.getInstance(getApplicationContext());
        isCheckGPSOpened = preference.getGpsStatusShow();
        if (isCheckGPSOpened) {
            // Only the GPS provider is checked; network-based location being on does not suppress
            // the hint.
            LocationManager alm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!alm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                //GPS 位置服务未被打开
                popGpsDialog = new PopupDialog(LoginWaitActivity.this);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout popview = (RelativeLayout) inflater.inflate(R.layout.popup_view_open_gps_hint_two_button, null);
                popGpsDialog.setDialogView(popview);
                popGpsDialog.setDialogTitle(R.string.dialog_title_hint);
                TextView tviewMessage = (TextView) popview.findViewById(R.id.id_open_gps_message);
                TextView tviewOK = (TextView) popview.findViewById(R.id.id_open_gps_ok);
                TextView tviewCancel = (TextView) popview.findViewById(R.id.id_open_gps_cancel);
                CheckBox checkBox = (CheckBox) popview.findViewById(R.id.id_open_gps_checkbox);
                tviewMessage.setText(R.string.map_gps_not_open_hint);
                checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // 勾选后不再提示
                        isCheckGPSOpened = !isChecked;
                    }
                });
                tviewOK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popGpsDialog.dismiss();
                        PreferenceUtil preference = PreferenceUtil.getInstance(getApplicationContext());
                        // The flag is saved before leaving for settings so the choice survives
                        // even if the user does not come back through onActivityResult.
                        preference.setGpsStatusShow(isCheckGPSOpened);

                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Started for a result so onActivityResult can continue to
                        // startServiceAndMap when the user returns.
                        startActivityForResult(intent, SETTING_GPS_REQUEST_CODE);
                    }
                });
                tviewCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popGpsDialog.dismiss();
                        PreferenceUtil preference = PreferenceUtil.getInstance(getApplicationContext());
                        preference.setGpsStatusShow(isCheckGPSOpened);

                        // Cancel skips the settings screen and continues with GPS still off.
                        startServiceAndMap();
                    }
                });
                popGpsDialog.show();
            } else {
                startServiceAndMap();
            }


        } else {
            startServiceAndMap();
        }
    }

    /**
     * Fetches the users monitored by this account, stores them in the application object and then,
     * on a background thread, fetches weather for each distinct city before signalling mHandler.
     * Only status "1" leads on to the main screen; every other outcome shows a message and some
     * also return to the login form.
     */
    private void getMonitorUserLocation(String username) {
        // 网络请求处理函数

        String seveIP = locapplication.getSeverIP();
        if (Utils.StringIsEmpty(seveIP)) {
            PreferenceUtil preference = PreferenceUtil.getInstance(getApplicationContext());
            seveIP = preference.getServerIP();
            locapplication.setSeverIP(seveIP);
        }
        String imei = locapplication.getIMEI();

        if (Utils.StringIsEmpty(imei)) {
            PreferenceUtil preference = PreferenceUtil.getInstance(getApplicationContext());
            imei = preference.getPhoneImei();
            locapplication.setIMEI(imei);
        }
        Map<String, String> params = new HashMap<String, String>();

        params.put("output", "xml");
        // The id passed in is the one the server returned at login, not the one typed by the user.
        params.put("userid", username);
        params.put("imei", imei);

        StringBuffer strbuf = new StringBuffer();
        strbuf.append(seveIP + "/monitorUserApp.action");

        strbuf.append(Utils.Map2String(params));
        String url = strbuf.toString();
        // 使用第三方库vollery请求网络

        NetMonitorUserApp req = new NetMonitorUserApp(url, null, new Response.Listener<ResponseMonitorUserApp>() {

            public void onResponse(ResponseMonitorUserApp response) {
                if ("1".equalsIgnoreCase(response.getStatus())) {
                    List<MonitorUser> temp = response.getMonitorUserList();
                    // The application object is fetched again if the field is null, so the list
                    // and the count below are stored on the shared instance.
                    if (locapplication == null) locapplication = LocationApplication.getInstance();
                    locapplication.setMonitorUserInfo(temp);
                    locapplication.moniNum = temp.size();
                    // The city lookups run one after another off the main thread, because each
                    // weather call waits for XmlParser to read a remote document before the next
                    // one starts.
                    new Thread() {
                        public void run() {
                            List<MonitorUser> temp = locapplication.getMonitorUsersInfo();
                            int listSize = temp.size();
                            // Keys and values are both the city id, so duplicates collapse: users
                            // in cities "x", "y" and "x" give two entries and two weather calls.
                            HashMap<String, String> obj = new HashMap<String, String>();     //存放城市名称，不允许重复键名
                            for (int i = 0; i < listSize; i++) {
                                obj.put(temp.get(i).getCityId(), temp.get(i).getCityId());
                            }
                            int size = obj.values().size();
                            String[] city = obj.values().toArray(new String[size]);

                            for (int i = 0; i < size; i++) {
                                weather(city[i]);
                            }
                            // The message is sent even when the list is empty, so a user with no
                            // monitored people still reaches the GPS check and the main screen.
                            Message m = Message.obtain();
                            m.what = GET_WEATHER_INFO_SUCESS;
                            mHandler.sendMessage(m);
                        }
                    }.start();
                } else if ("-1".equalsIgnoreCase(response.getStatus())) {
                    if (locapplication != null) {
                        Toast.makeText(locapplication.getApplicationContext(), response.getDescribe(), Toast.LENGTH_LONG).show();
                    } else {
                        LogClass.WriteLogToSdCard(TAG, "locapplication is null");
                    }

                    PreferenceUtil.getInstance(getApplicationContext()).clearUserIdInfo();
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    getApplicationContext().stopService(new Intent().setAction("com.RequestInfo.SERVICE"));
                    finish();
                } else if ("11".equalsIgnoreCase(response.getStatus())) {
                    if (locapplication != null) {
                        Toast.makeText(locapplication.getApplicationContext(), response.getDescribe(), Toast.LENGTH_LONG).show();
                    } else {
                        LogClass.WriteLogToSdCard(TAG, "locapplication is null");
                    }

                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    if (locapplication != null) {
                        Toast.makeText(locapplication.getApplicationContext(), response.getDescribe(), Toast.LENGTH_LONG).show();
                    }
                }
            }

        }, new Response.ErrorListener() {
            // A network error also only shows a toast and leaves the user on the waiting screen.
            public void onErrorResponse(VolleyError error) {
                if (locapplication != null) {
                    Toast.makeText(locapplication.getApplicationContext(), getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
                } else {
                    LogClass.WriteLogToSdCard(TAG, "locapplication is null");
                }
            }
        });
        // Same 3000 ms first timeout with 2 retries, each doubling the timeout, as the login
        // requests.
        RetryPolicy mRetryPolicy = new DefaultRetryPolicy(
                3000,
                2,
                1.0F);
        req.setRetryPolicy(mRetryPolicy);
        req.setTag(TAG);
        locapplication.reqQueue.add(req);
    }

    /**
     * Loads the full member list for the account into the application object. The refresh flag is
     * cleared first and set again only on status "1", so any other code reading it sees false
     * while the request is pending or after it fails.
     */
    private void getAllMember(String username, String password) {
        locapplication.allmemberRefrehTag = false;

        // 网络请求处理函数
        String seveIP = locapplication.getSeverIP();
        String imei = locapplication.getIMEI();

        if (Utils.StringIsEmpty(seveIP)) {
            PreferenceUtil preference = PreferenceUtil.getInstance(getApplicationContext());
            seveIP = preference.getServerIP();
            locapplication.setSeverIP(seveIP);
        }
        if (Utils.StringIsEmpty(imei)) {
            PreferenceUtil preference = PreferenceUtil.getInstance(getApplicationContext());
            imei = preference.getPhoneImei();
            locapplication.setIMEI(imei);
        }
        String code = "100UTA000";
        // As with login, the password goes only as an MD5 digest in the body under "pwd".
        String md = MD5.getMD5Str(password);// 密码 md5加密
        Map<String, String> params = new HashMap<String, String>();

        params.put("output", "xml");
        params.put("userid", username);
        params.put("imei", imei);
        params.put("code", code);
        params.put("issecurity", "1");

        StringBuffer strbuf = new StringBuffer();
        strbuf.append(seveIP + "/publicApp.action");

        strbuf.append(Utils.Map2String(params));
        String url = strbuf.toString();
        // 使用第三方库vollery请求网络
        Map<String, String> body = new HashMap<String, String>();
        body.put("pwd", md);
        NetSearchChildUserApp req = new NetSearchChildUserApp(url, body, new Response.Listener<ResponseSearchChildUserApp>() {

            public void onResponse(ResponseSearchChildUserApp response) {
                if ("1".equalsIgnoreCase(response.getStatus())) {
                    locapplication.allmemberRefrehTag = true;
                    List<ChildUser> temp = response.getChildUserList();
                    // The list is stored through setAllMemberNum; this response does not affect
                    // the progress bar or the move to the main screen.
                    locapplication.setAllMemberNum(temp);
                } else if ("-1".equalsIgnoreCase(response.getStatus())) {
                    // Status "-1" shows the message and closes the waiting screen, without going
                    // to the login form.
                    Toast.makeText(getApplicationContext(), response.getDescribe(), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), response.getDescribe(), Toast.LENGTH_LONG).show();
                }
            }

        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.net_error), Toast.LENGTH_LONG).show();
            }
        });
        // Unlike the other requests here, no retry policy is set, so this request keeps whatever
        // policy it already has.
        req.setTag(TAG);
        locapplication.reqQueue.add(req);
    }

    /**
     * Fetches weather for one city and stores it in the application object keyed by that city; an
     * empty city name is skipped. It is called only from the background thread in
     * getMonitorUserLocation.
     */
    public void weather(String city) {
        if (!Utils.StringIsEmpty(city)) {
            String encodeCity = null;
            try {
                // The city name is encoded in GB2312 before it is put in the query string.
                encodeCity = URLEncoder.encode(city, "gb2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Day 0 is the only value sent from here.
            int day = 0;
            // The base address comes from PropertiesUtil and the query parameters are appended by
            // hand.
            String path = PropertiesUtil.getInstance(this).getWeather() + "?city=" + encodeCity + "&password=YOUR_WEATHER_PASSWORD&day=" + day;
            URL url;
            try {
                url = new URL(path);
                XmlParser rd = new XmlParser(url);
                // The names of the XML nodes whose values XmlParser.getValue collects into the
                // returned map.
                String[] nodeName = {"tgd1", "status1", "status2", "temperature1", "temperature2", "direction1", "zwx_s", "chy_l", "xcz_l", "yd_l", "savedate_weather"};
                Map<String, String> weatherMap = rd.getValue(nodeName);
                locapplication.saveWeatherInfo(weatherMap, city);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created with the no-argument constructor while the activity is being built on the main
     * thread, so handleMessage runs on the main thread and may touch views posted from the weather
     * thread.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_WEATHER_INFO_SUCESS:
                    // Hides the progress bar only once weather for every city has been fetched,
                    // then leaves the GPS check to decide how the main screen is opened.
                    waitBar.setVisibility(View.GONE);

                    checkGpsAndHintOpenGps();
                    break;
            }
            super.handleMessage(msg);
        }

    };


}
