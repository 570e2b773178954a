package com.app.android.concentrated.transportation.views.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 網頁控件：開啟 JavaScript 與 DOM 存儲，鏈接在本控件內打開
 * */
public class MyX5WebView extends WebView {

    public MyX5WebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public MyX5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // 默認的 WebViewClient 讓鏈接留在本控件內，調用者可另行替換
        setWebViewClient(new WebViewClient());
    }
}
