package com.cm.androidforunity;

/*
 *  http请求的回调
 */
public interface SdkHttpListener {
    //收到响应，请求失败时为null
    void onResponse(String s);

    //请求被取消
    void onCancelled();
}
