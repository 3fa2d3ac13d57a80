/*
 * Runs a watch purchase screen: the buyer picks one of three colours, sets a quantity and fills in
 * name, phone and address, then pays through AliPay. Quantity and unit price live in num and
 * unitPrice, and the sub and plus buttons and the quantity field's focus loss each recompute the
 * total shown in tvPrice. A buy tap records the order on the shop server through a Volley request
 * whose address comes from shopUrl. Only when that server answers status "1" is the order string
 * built and signed (getOrderInfo, getPayString) and handed to AliPay on a new thread. The payment
 * result comes back as an RQF_PAY message to PayHandler on the main thread, which closes the
 * screen on success.
 */
package com.brivono.activity;

import android.app.Activity;
import android.content.Context;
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

    /**
     * Message code that PayHandler matches; sendAliPayInfo stamps it on the message carrying the
     * AliPay result.
     */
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
    private RelativeLayout btnBuyLayout;
    private RelativeLayout btnBuyHideLayout;
    /**
     * Quantity text read from etNum at buy time and sent as addrqua; the amount actually paid is
     * computed from num and unitPrice instead.
     */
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

    /**
     * Quantity behind the total shown, which is num * unitPrice, e.g. 3 × 234.0 = 702.0; the sub
     * button and the focus check never let it drop below 1.
     */
    private int num = 1;
    /**
     * Unit price, 234 unless the launching intent carries a non-empty "sale" extra, which replaces
     * it.
     */
    private float unitPrice = 234;

    @Override
    public void onBackPressed() {
        // Back closes the screen directly; nothing typed into the form is kept.
        finish();
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pop_view_more_hardware_buy);

        locapplication = LocationApplication.getInstance();
        // shopUrl later reads the user id from this object, so a missing one is restored from
        // preferences here, before any order can be sent.
        if (locapplication.getResponseUserinfo() == null) {
            LoginResponseUserInfo userInfo = PreferenceUtil.getInstance(this)
                    .getUpModelInfo();
            locapplication.setResponseUserinfo(userInfo);
        }

        Intent intent = getIntent();
        String sale = intent.getStringExtra("sale");
        if (Utils.StringIsNotEmpty(sale)) {
            // Float.valueOf parses text such as "199.5"; the parsed unitPrice then seeds the price
            // display below.
            Float fval = Float.valueOf(sale);
            unitPrice = fval.floatValue();
        }
        
        // 颜色号码
        etNum = (EditText) findViewById(R.id.id_more_num_edit);
        ivColorOrange = (ImageView) findViewById(R.id.id_more_view_watch_color_orange);
        ivColorPink = (ImageView) findViewById(R.id.id_more_view_watch_color_pink);
        ivColorBlack = (ImageView) findViewById(R.id.id_more_view_watch_color_black);

        ibSub = (ImageButton) findViewById(R.id.id_more_sub_image);
        ibPlus = (ImageButton) findViewById(R.id.id_more_plus_image);
        tvPrice= (TextView) findViewById(R.id.id_more_hard_buy_money_num);
        // Shows the price of a single item, matching the starting num of 1.
        tvPrice.setText(String.valueOf(unitPrice));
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
        // Stays disabled until the text watchers see name, phone and address all non-empty.
        btnBuy.setEnabled(false);
        btnBuy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A fresh trade number is made on each tap, so a retried purchase becomes a
                // separate AliPay order.
                tradeNo = getOutTradeNo();
                // A quantity typed just before the tap counts, as when the field loses focus.
                etNum.getOnFocusChangeListener().onFocusChange(etNum, false);
                feeNum = etNum.getText().toString();
                // ivFlag 0 means no colour has been picked; the order needs one, and it is sent as
                // addrcode "1", "2" or "3".
                if (ivFlag == 0) {
                    Toast.makeText(HardWareWacthBuyActivity.this,
                            "亲，请先选择颜色哟！", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    String color = String.valueOf(ivFlag);
                    // The map collects the order fields for the shop server; sendAliPayInfo and
                    // shopUrl add further keys to it. The amount passed on is num * unitPrice as
                    // text, e.g. 2 × 234.0 gives "468.0".
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("code", "B00TBD002");
                    // Name and address are URL-encoded because shopUrl appends the map to the
                    // request address; phone and quantity go through as typed.
                    map.put("addrname", URLEncoder.encode(etName.getText().toString()));
                    map.put("addrphone", etPhone.getText().toString());
                    map.put("addr", URLEncoder.encode(etAddr.getText().toString()));
                    map.put("addrqua", feeNum);
                    map.put("addrcode", color);
                    // 计算总价
                    sendAliPayInfo(HardWareWacthBuyActivity.this, mHandler, map,
                            tradeNo, String.valueOf(num * unitPrice), subject, body);
                }
            }
        });

        // Validates the quantity when the field loses focus, and also when the buy tap calls this
        // listener. Empty text or a value below 1 resets both the field and num to 1; otherwise
        // num takes the typed value. The total is redrawn in every case.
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
                    // Plain float text here, e.g. 3 × 234.0 shows "702.0"; the sub and plus
                    // buttons format the total with one decimal instead.
                    float totPrice = num * unitPrice;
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

                // The field is rewritten even when num stays at 1, so any stray text is replaced
                // by the real count.
                etNum.setText(String.valueOf(num));
                
                // "#0.0" rounds to one decimal, e.g. 3 × 19.99 is about 59.97 and shows "60.0".
                DecimalFormat df = new DecimalFormat("#0.0");
                float money =  num * unitPrice;
                String buf = df.format(money).toString();
                tvPrice.setText(buf);                
            }
        });
        
        ibPlus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // There is no upper limit; each tap adds one, then rewrites the field and the
                // total.
                num++;
                etNum.setText(String.valueOf(num));
                
                DecimalFormat df = new DecimalFormat("#0.0");
                float money =  num * unitPrice;
                String buf = df.format(money).toString();
                tvPrice.setText(buf);
            }
        });
    }

    /**
     * The three watchers apply one rule: after any of the three fields changes, the buy button is
     * enabled only while name, phone and address all contain text.
     */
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
            if (etName.length() > 0 && etPhone.length() > 0 && etAddr.length() > 0) {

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
            if (etName.length() > 0 && etPhone.length() > 0 && etAddr.length() > 0) {
                btnBuy.setEnabled(true);
            } else {
                btnBuy.setEnabled(false);
            }
        }
    };
    /**
     * Same check as the name watcher, run on address edits.
     */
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
            if (etName.length() > 0 && etPhone.length() > 0 && etAddr.length() > 0) {
                btnBuy.setEnabled(true);
            } else {
                btnBuy.setEnabled(false);
            }
        }
    };

    /**
     * Keeps a single colour highlighted. The image of the previous choice, found through ivFlag,
     * goes back to its plain drawable, and then the tapped view gets its pressed drawable and its
     * code.
     */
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
     * 开始获得支付宝的操作信息: the shop records the order (code and fields in map), then the signed
     * order goes to AliPay on a thread, whose answer reaches handler. VipServiceActivity pays this way too.
     */
    static void sendAliPayInfo(final Activity activity, final Handler handler,
            Map<String, String> map, final String tradeNo, final String feeNum,
            final String subject, final String body) {
        // The trade number also travels as ordercode, so the shop record and the AliPay order
        // share it; note that the caller's map is changed in place.
        map.put("ordercode", tradeNo);
        NetSearchHardWarePriceApp request = new NetSearchHardWarePriceApp(
                shopUrl(activity, map),
                null,
                new Listener<ResponseSearchHardWarePriceApp>() {

                    @Override
                    public void onResponse(ResponseSearchHardWarePriceApp res) {
                        // Only status "1" from the shop starts a payment, and its notify URL goes
                        // into the signed order. Any other status shows the server's description,
                        // and nothing is paid.
                        if ("1".equalsIgnoreCase(res.getStatus())) {
                            // 生成签名后的订单信息
                            final String orderInfo = getPayString(tradeNo,
                                    feeNum, res.getNotiUrl(), subject, body);

                            // pay returns the result string only when the payment ends, so the
                            // call runs on its own thread and its result reaches the main thread
                            // through handler.
                            Thread payThread = new Thread() {
                                public void run() {
                                    AliPay alipay = new AliPay(activity, handler);

                                    String result = alipay.pay(orderInfo);

                                    Message msg = new Message();
                                    msg.what = RQF_PAY;
                                    msg.obj = result;
                                    handler.sendMessage(msg);
                                }
                            };

                            payThread.start();

                        } else {
                            Toast.makeText(
                                    activity,
                                    "请求服务器进行支付时:"
                                            + res.getDescribe(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        // A network failure shows the same prefix followed by the net_error
                        // string; no order is signed.
                        Toast.makeText(
                                activity,
                                "请求服务器进行支付时:"
                                        + activity.getResources().getString(
                                                R.string.net_error),
                                Toast.LENGTH_LONG).show();
                    }
                });
        // The request goes on the application's shared Volley queue, which calls the listeners
        // above back on the main thread.
        LocationApplication.getInstance().reqQueue.add(request);
    }

    // The shop's address (the server address without its last path segment) with map, plus output, userid and imei.
    static String shopUrl(Context context, Map<String, String> map) {
        LocationApplication locapplication = LocationApplication.getInstance();
        String serverIp = locapplication.getSeverIP();
        String imei = locapplication.getIMEI();
        // Server address and IMEI fall back to preferences when the application has none, and the
        // values found are cached back into it.
        if (Utils.StringIsEmpty(serverIp)) {
            serverIp = PreferenceUtil.getInstance(context).getServerIP();
            locapplication.setSeverIP(serverIp);
        }
        if (Utils.StringIsEmpty(imei)) {
            imei = PreferenceUtil.getInstance(context).getPhoneImei();
            locapplication.setIMEI(imei);
        }
        map.put("output", "xml");
        // This needs a user info object; onCreate restores one before any buy tap can reach here.
        map.put("userid", locapplication.getResponseUserinfo().getUserid());
        map.put("imei", imei);
        // serverIp must contain a '/'. For example "host/app/api" gives "host/app", and the action
        // path and the map are added after that.
        String baseUrl = serverIp.substring(0, serverIp.lastIndexOf("/"));
        return baseUrl + "/alipay/appBuyTermInfo.action" + Utils.Map2String(map);
    }

    /**
     * Created together with the activity, so the payment thread always has a main-thread handler
     * to post its result to.
     */
    Handler mHandler = new PayHandler(this);

    // The payment's answer is shown; 9000 (or 操作成功) is a purchase and closes the screen.
    static class PayHandler extends Handler {
        private final Activity activity;

        PayHandler(Activity activity) {
            this.activity = activity;
        }

        public void handleMessage(Message msg) {
            // Result wraps the raw AliPay string; its status and its result text drive the checks
            // below.
            Result result = new Result((String) msg.obj);
            switch (msg.what) {
            case RQF_PAY: {
                // Every answer is shown and logged, but only the success check below closes the
                // screen, so a payment that does not succeed leaves the form as it was.
                Toast.makeText(activity,
                        result.getResult(), Toast.LENGTH_SHORT).show();
                Log.i(TAG, result.getResultStatus()+result.getResult());
                if ("操作成功".equalsIgnoreCase(result.getResult().trim())
                        || "9000".equalsIgnoreCase(result.getResultStatus().trim())) {
                    Toast.makeText(activity, "购买成功", Toast.LENGTH_LONG).show();
                    activity.finish();
                }
            }
            }
        }
    }
    // 生成带RSA签名的支付宝订单信息
    private static String getPayString(String tradeNo, String feeNum,
            String notifyUrl, String subject, String body) {
        // The whole order string is signed. The URL-encoded signature and the sign_type are then
        // appended after it in the same key="value" form.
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
    private static String getOrderInfo(String tradeNo, String feeNum,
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

        // Closes the quote of the last value. Each fixed field above opens its quote at the end of
        // one line and closes it at the start of the next.
        orderInfo += "\"";

        return orderInfo;
    }

    /**
     * get the out_trade_no for an order. 生成商户订单号
     * 
     */
    static String getOutTradeNo() {
        // The key is ten date-time digits from MMddHHmmss followed by the text of a random int,
        // cut to 15 characters. So about five characters come from the random part: 123456789 adds
        // "12345", and a negative int contributes its '-' first.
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
