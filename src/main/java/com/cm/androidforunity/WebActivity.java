/*
 * Shows a payment page in a WebView and polls a server until the order reaches a final state.
 * onCreate calls init to read the intent extras and build the polling URL with its MD5 sign, then
 * setview to load the page, then polling to send the first GET. Each response either passes the
 * raw body to PaymentActivity once the state is final, or queues message 1 on the handler, which
 * calls polling again 3 seconds later. The page can call closeActivity to finish, and onDestroy
 * drops any queued poll and tells Unity the view closed.
 */
package com.cm.androidforunity;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *  显示支付页面的Activity
 *  用于显示webview的Activity
 *  包含轮询处理
 *
 */
public class WebActivity extends Activity {

    private String url;             //支付页面的url
    private WebView webview;
    /**
     * These three intent extras all feed the sign built in init; authGlobal and transactionId also
     * appear in the query as they are.
     */
    private String authGlobal;      //用户信息
    private String transactionId;   //订单信息
    private String hashKey;         //秘钥
    //支付轮询的url
    private String pollingUrl = "https://api.payment.example/CMPayment/api/polling?";

    //支付失败的状态
    private static final String PAY_FAILED = "PAY_FAILED";
    //支付成功的状态
    private static final String PAY_CONFIRM = "PAY_CONFIRM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: setview uses url and webview, which init assigns, and polling
        // needs the query that init appends to pollingUrl.
        super.onCreate(savedInstanceState);
        //去掉title显示栏。
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //申请的布局文件
        setContentView(R.layout.act_webview);

        //初始化数据
        init();
        //初始化WebView
        setview();
        //启动轮询
        polling();
    }

    //执行轮询
    void polling() {
        //创建轮询的http请求
        SdkHttpTask httpTask = new SdkHttpTask(this);
        // onCancelled does nothing, so a cancelled request ends the polling loop with no retry.
        httpTask.doGet(new SdkHttpListener() {
            @Override
            public void onCancelled() {
            }

            @Override
            public void onResponse(String s) {
                //如果收到的空消息，进行toast提示
                if (s == null || s.isEmpty()) {
                    // Nothing is rescheduled here, so an empty or null body stops polling for
                    // good.
                    Toast.makeText(WebActivity.this, "Network Error", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    //解析服务返回的json数据
                    JSONObject jsonObject = new JSONObject(s);
                    // The body needs a "values" entry that parses as JSON with a "state" field,
                    // for example {"values":{"state":"PAY_CONFIRM"}}; a missing key throws
                    // JSONException.
                    String values = jsonObject.getString("values");
                    JSONObject v = new JSONObject(values);
                    // Any state other than the two final ones counts as pending and is polled
                    // again.
                    String state = v.getString("state");
                    //支付结果为支付成功或者支付失败的，则停止轮询
                    if (state.equals(PAY_CONFIRM) || state.equals(PAY_FAILED)) {
                        //使用toast提示完成轮询
                        Toast.makeText(WebActivity.this, "Polling Complete", Toast.LENGTH_LONG).show();
                        //将服务器的响应传递给PaymentActivity
                        PaymentActivity.sendMessage(s);
                    } else if (!isDestroyed()) {
                        //没有轮询到支付结果，3秒后再次发起轮询
                        handler.sendEmptyMessageDelayed(1, 3000);
                    }

                } catch (JSONException e) {
                    // A parse failure also schedules nothing, so polling stops after the toast.
                    e.printStackTrace();
                    Toast.makeText(WebActivity.this, "Server Error", Toast.LENGTH_LONG).show();
                }
            }
        }, pollingUrl);

    }

    //每三秒轮询一次的handler
    Handler handler = new Handler() {
        // handleMessage ignores msg.what, but 1 is the value sent and the one onDestroy removes,
        // so other senders should keep using it.
        @Override
        public void handleMessage(Message msg) {
            //执行轮询
            polling();
        }
    };

    //初始化参数，生成轮询url
    void init() {
        //调起页面的url
        url = getIntent().getStringExtra("url");
        //存储用户信息
        authGlobal = getIntent().getStringExtra("authGlobal");
        //存储订单信息
        transactionId = getIntent().getStringExtra("transactionId");
        //存储秘钥
        hashKey = getIntent().getStringExtra("hashKey");

        //创建轮询的url
        pollingUrl += "authCode=" + authGlobal +
                "&orderSuccess=0" +
                "&tradeSeq=" + transactionId +
                "&sign=" + md5(authGlobal + "0" + transactionId + hashKey);


        // The view is looked up in init, not setview, so setview must run after init.
        webview = findViewById(R.id.webview);

        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    //WebView的基础设置
    void setview() {
        //获取WebSettings
        WebSettings webSettings = webview.getSettings();
        // 启用JavaScript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setDefaultTextEncodingName("gb2312");
        webSettings.supportMultipleWindows();

        //调起支付页面
        webview.loadUrl(url);
        //添加js交互监听对象
        webview.addJavascriptInterface(new PayJavaScriptInterface(), "js");
        //请求焦点
        webview.requestFocus();
        // Cancelling on any SSL error makes the page fail to load rather than continue.
        webview.setWebViewClient(new WebViewClient() { //webView 的事件处理
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                //证书无效时不加载页面
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {

                // Defers to the default, so key events stay with the WebView.
                return super.shouldOverrideKeyEvent(view, event);
            }
        });
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });


    }

    //js与java的回调类
    private class PayJavaScriptInterface {
        //关闭方法
        @JavascriptInterface
        public void closeActivity() {
            //结束当前Activity
            WebActivity.this.finish();
        }
    }

    //字符串加密成MD5方法
    String md5(String string) {
        // hash stays null if MD5 is unavailable; md5 then returns null and the concatenation in
        // init writes the text "null" as the sign.
        byte[] hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input may hash differently
            // across devices.
            digest.update(string.getBytes());
            hash = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (hash == null) {
            return null;
        } else {
            // Each byte becomes two lowercase hex digits, so a 16-byte digest gives 32 characters;
            // for example byte -13 masks to 243 and gives "f3".
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // toHexString drops leading zeros, so 0x0A would give "a"; the padding makes it
                // "0a".
                if ((b & 0xFF) < 0x10) hex.append("0");
                hex.append(Integer.toHexString(b & 0xFF));
            }
            return hex.toString();
        }
    }

    //结束方法
    @Override
    protected void onDestroy() {

        //停止轮询
        handler.removeMessages(1);
        //通知Unity支付页面已关闭
        UnityPlayer.UnitySendMessage("IAPUtil", "ClosePayWebView", "finish");
        // A response already in flight can still arrive after this point; the isDestroyed check in
        // onResponse keeps it from queuing another poll.
        super.onDestroy();
    }

    //返回事件的处理
    @Override
    public void onBackPressed() {
        // The default handling finishes the activity, which runs onDestroy and the Unity notice.
        super.onBackPressed();
    }
}
