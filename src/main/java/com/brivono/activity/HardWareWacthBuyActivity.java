package com.brivono.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.Result;
import com.alipay.android.app.Rsa;
import com.alipay.android.app.sdk.AliPay;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.torrelia.location.R;
import com.brivono.LocationApplication;
import com.brivono.date.LoginResponseUserInfo;
import com.brivono.process.NetSearchHardWarePriceApp;
import com.brivono.process.ResponseSearchHardWarePriceApp;
import com.brivono.util.PreferenceUtil;
import com.brivono.util.Utils;
import com.brivono.widget.PopupDialog;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class HardWareWacthBuyActivity extends Activity {
    private static final String TAG = "HardWareWacthBuyActivity";

    private static final int RQF_PAY = 1;
    private LocationApplication locapplication;
    private PopupDialog popDia;
    private TextView txtTitle;
    private TextView tvFirstSale;
    private ScrollView scrollView;
    private ImageView btnBack;
    private Button btnBuy;
    private String body = "购买终端继续使用";
    private String subject = "购买终端";

    private String tradeNo;
    private String notifyUrl;
    private RelativeLayout btnBuyLayout;
    private RelativeLayout btnBuyHideLayout;
    private String feeNum;

    private ImageView ivColorOrange;
    private ImageView ivColorPink;
    private ImageView ivColorBlack;

    /**
     * 颜色选择0：未选择，1:橙色；2：粉色；3：黑色
     */
    private int ivFlag = 0;

    // 基本信息
    private EditText etName;
    private EditText etPhone;
    private EditText etAddr;
    private EditText etNum;
    private ImageButton ibSub;
    private ImageButton ibPlus;
    private TextView tvPrice;

    private int num = 1;
    private int unitPrice = 234;

    @Override
    public void onBackPressed() {
        finish();
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pop_view_more_hardware_buy);

        locapplication = LocationApplication.getInstance();
        if (locapplication.getResponseUserinfo() == null) {
            LoginResponseUserInfo userInfo = PreferenceUtil.getInstance(this)
                    .getUpModelInfo();
            locapplication.setResponseUserinfo(userInfo);
        }

        Intent intent = getIntent();
        String sale = intent.getStringExtra("sale");
        if (Utils.StringIsNotEmpty(sale)) {
            Float fval = Float.valueOf(sale);
            unitPrice = (int) fval.floatValue();
        }
        
        // 颜色号码
        etNum = (EditText) findViewById(R.id.id_more_num_edit);
        ivColorOrange = (ImageView) findViewById(R.id.id_more_view_watch_color_orange);
        ivColorPink = (ImageView) findViewById(R.id.id_more_view_watch_color_pink);
        ivColorBlack = (ImageView) findViewById(R.id.id_more_view_watch_color_black);

        ibSub = (ImageButton) findViewById(R.id.id_more_sub_image);
        ibPlus = (ImageButton) findViewById(R.id.id_more_plus_image);
        tvPrice= (TextView) findViewById(R.id.id_more_hard_buy_money_num);
        // 基本信息绑定
        etName = (EditText) findViewById(R.id.id_more_hard_buy_edit_name);
        etPhone = (EditText) findViewById(R.id.id_more_hard_buy_edit_phone);
        etAddr = (EditText) findViewById(R.id.id_more_hard_buy_edit_addr);

        btnBuy = (Button) findViewById(R.id.id_hard_watch_buy_ok_btn);

        etName.addTextChangedListener(mNameTextWatcher);
        etPhone.addTextChangedListener(mPhoneTextWatcher);
        etAddr.addTextChangedListener(mAddrTextWatcher);

        ivColorOrange.setOnClickListener(new ivClickListerner());
        ivColorPink.setOnClickListener(new ivClickListerner());
        ivColorBlack.setOnClickListener(new ivClickListerner());
        btnBuy.setEnabled(false);
        btnBuy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                tradeNo = getOutTradeNo();
                feeNum = etNum.getText().toString();
                if (ivFlag == 0) {
                    Toast.makeText(HardWareWacthBuyActivity.this,
                            "亲，请先选择颜色哟！", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    String color = String.valueOf(ivFlag);
                    sendAliPayInfo(
                            locapplication.getResponseUserinfo().getUserid(),
                            tradeNo, etName.getText().toString(), etPhone
                                    .getText().toString(), etAddr.getText()
                                    .toString(), feeNum, color);
                }
            }
        });

        etNum.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean arg1) {
                if (!arg1) {
                    String numString = etNum.getText().toString();
                    if (Utils.StringIsEmpty(numString)) {
                        etNum.setText("1");
                        num = 1;
                    } else {
                        int tempnum = Integer.valueOf(numString);
                        if (tempnum < 1) {
                            etNum.setText("1");
                            num = 1;
                        } else {
                            num = tempnum;
                        }
                    }
                    int totPrice = num * unitPrice;
                    tvPrice.setText(String.valueOf(totPrice));
                }
            }
        });

        ibSub.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 数量最少为1
                if (num > 1) {
                    num--;
                }

                etNum.setText(String.valueOf(num));
                
                DecimalFormat df = new DecimalFormat("#0.0");
                int money =  num * unitPrice;
                String buf = df.format(money).toString();
                tvPrice.setText(buf);                
            }
        });
        
        ibPlus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                num++;
                etNum.setText(String.valueOf(num));
                
                DecimalFormat df = new DecimalFormat("#0.0");
                int money =  num * unitPrice;
                String buf = df.format(money).toString();
                tvPrice.setText(buf);
            }
        });
    }

    private TextWatcher mNameTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                int arg3) {
        }

        public void afterTextChanged(Editable arg) {
            if (etName.length() > 0) {

                btnBuy.setEnabled(true);
            } else {
                btnBuy.setEnabled(false);
            }
        }
    };
    private TextWatcher mPhoneTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                int arg3) {
        }

        public void afterTextChanged(Editable arg) {
            if (etPhone.length() > 0) {
                btnBuy.setEnabled(true);
            } else {
                btnBuy.setEnabled(false);
            }
        }
    };
    private TextWatcher mAddrTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                int arg3) {
        }

        public void afterTextChanged(Editable arg) {
            if (etAddr.length() > 0) {
                btnBuy.setEnabled(true);
            } else {
                btnBuy.setEnabled(false);
            }
        }
    };

    public class ivClickListerner implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (ivFlag == 1) {
                ivColorOrange.setImageResource(R.drawable.watchorange);
            } else if (ivFlag == 2) {
                ivColorPink.setImageResource(R.drawable.watchpink);
            } else if (ivFlag == 3) {
                ivColorBlack.setImageResource(R.drawable.watchblack);
            }

            if (v == ivColorOrange) {
                ivFlag = 1;
                ivColorOrange.setImageResource(R.drawable.watchorangepress);
            } else if (v == ivColorPink) {
                ivFlag = 2;
                ivColorPink.setImageResource(R.drawable.watchpinkpress);
            } else if (v == ivColorBlack) {
                ivFlag = 3;
                ivColorBlack.setImageResource(R.drawable.watchblackpress);
            }
        }
    }

    private int getWatchColor() {
        return 1;
    }

    /***
     * 开始获得支付宝的操作信息
     */
    private void sendAliPayInfo(String userid, String ORDERtype,
            String userName, String phoneNumber, String destination,
            String number, String colorSelect) {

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
        String code = "B00TBD002";
        String reciname = URLEncoder.encode(userName);
        String reciaddr = URLEncoder.encode(destination);

        // 进行相应的拼装
        // 连网
        Map<String, String> map = new HashMap<String, String>();
        map.put("output", "xml");
        map.put("userid", userid);
        map.put("imei", imei);
        map.put("code", code);
        map.put("ordercode", ORDERtype);
        map.put("addrname", reciname);
        map.put("addrphone", phoneNumber);
        map.put("addr", reciaddr);
        map.put("addrqua", number);
        map.put("addrcode", colorSelect);

        StringBuffer buffer = new StringBuffer();
        String baseUrl = serverIp.substring(0, serverIp.lastIndexOf("/"));
        buffer.append(baseUrl + "/alipay/appBuyTermInfo.action");
        buffer.append(Utils.Map2String(map));

        String serverIP = buffer.toString();

        NetSearchHardWarePriceApp request = new NetSearchHardWarePriceApp(
                serverIP,
                null,
                new Listener<ResponseSearchHardWarePriceApp>() {

                    @Override
                    public void onResponse(ResponseSearchHardWarePriceApp res) {
                        if ("1".equalsIgnoreCase(res.getStatus())) {
                            notifyUrl = res.getNotiUrl();
                            // 计算总价并生成签名后的订单信息
                            feeNum = String.valueOf(num * unitPrice);
                            final String orderInfo = getPayString(tradeNo,
                                    feeNum, notifyUrl, subject, body);

                            Thread payThread = new Thread() {
                                public void run() {
                                    AliPay alipay = new AliPay(
                                            HardWareWacthBuyActivity.this,
                                            mHandler);

                                    String result = alipay.pay(orderInfo);

                                    Message msg = new Message();
                                    msg.what = RQF_PAY;
                                    msg.obj = result;
                                    mHandler.sendMessage(msg);
                                }
                            };

                            payThread.start();

                        } else {
                            Toast.makeText(
                                    HardWareWacthBuyActivity.this,
                                    "请求服务器进行支付时:"
                                            + res.getDescribe(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        Toast.makeText(
                                HardWareWacthBuyActivity.this,
                                "请求服务器进行支付时:"
                                        + getResources().getString(
                                                R.string.net_error),
                                Toast.LENGTH_LONG).show();
                    }
                });
        locapplication.reqQueue.add(request);
    }

    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Result result = new Result((String) msg.obj);
            switch (msg.what) {
            case RQF_PAY: {
                Toast.makeText(HardWareWacthBuyActivity.this,
                        result.getResult(), Toast.LENGTH_SHORT).show();
                Log.i(TAG, result.getResultStatus()+result.getResult());
                if ("操作成功".equalsIgnoreCase(result.getResult().trim())
                        || "9000".equalsIgnoreCase(result.getResultStatus().trim())) {
                    if (locapplication == null) {
                        locapplication =  LocationApplication.getInstance();
                        locapplication.getResponseUserinfo();
                        LoginResponseUserInfo userInfo = PreferenceUtil
                                .getInstance(getApplicationContext()).getUpModelInfo();
                        locapplication.setResponseUserinfo(userInfo);
                        
                    }
                    Toast.makeText(HardWareWacthBuyActivity.this, "购买成功", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            }
        }
    };
    // 生成带RSA签名的支付宝订单信息
    private String getPayString(String tradeNo, String feeNum,
            String notifyUrl, String subject, String body) {
        String orderInfo = getOrderInfo(tradeNo, feeNum, notifyUrl,
                subject, body);
        String RSA_PRIVATE = "YOUR_RSA_PRIVATE_KEY";
        String sign = Rsa.sign(orderInfo, RSA_PRIVATE);
        sign = URLEncoder.encode(sign);
        // 完整的符合支付宝参数规范的订单信息
        final String payInfo = orderInfo + "&sign=\"" + sign
                + "\"&sign_type=\"RSA\"";
        return payInfo;
    }

    /**
     * create the order info. 创建订单信息
     * 
     */
    private String getOrderInfo(String tradeNo, String feeNum,
            String notifyUrl, String subject, String body) {
        // 签约合作者身份ID
        String orderInfo = "partner=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";

        // 商户订单号
        orderInfo += "&out_trade_no=" + "\"" + tradeNo + "\"";

        // 商品名称
        orderInfo += "&subject=" + "\"" + subject + "\"";

        // 商品详情
        orderInfo += "&body=" + "\"" + body + "\"";

        // 商品金额
        orderInfo += "&total_fee=" + "\"" + feeNum + "\"";

        // 服务器异步通知页面路径
        orderInfo += "&notify_url=" + "\"" + URLEncoder.encode(notifyUrl) + "\"";

        // 服务接口名称， 固定值
        orderInfo += "&service=\"mobile.securitypay.pay";

        // 参数编码， 固定值
        orderInfo += "\"&_input_charset=\"UTF-8";

        // 支付类型， 固定值
        orderInfo += "\"&payment_type=\"1";

        // 卖家支付宝账号
        orderInfo += "\"&seller_id=\"" + "YOUR_ALIPAY_PARTNER_ID";
        // 设置未付款交易的超时时间
        orderInfo += "\"&it_b_pay=\"5m";

        orderInfo += "\"";

        return orderInfo;
    }

    /**
     * get the out_trade_no for an order. 生成商户订单号
     * 
     */
    private String getOutTradeNo() {
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss",
                Locale.CHINA);
        Date date = new Date();
        String key = format.format(date);

        Random r = new Random();
        key = key + r.nextInt();
        key = key.substring(0, 15);
        return key;
    }

}
