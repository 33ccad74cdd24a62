/*
 * Sets up one page session. It builds a WebView with JavaScript on, plus a bridge that gets a new
 * RequestState and a main-looper Handler, and registers that bridge with the page. The view is
 * attached full size to the activity before the URL loads. Callers get the WebView back; the
 * bridge can only be reached through the registered interface name.
 */
package com.obvatra.IFTCrypto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

// 웹뷰를 만들고 InfoTecBridge 를 "InfoTecBridge" 이름으로 등록한 뒤 페이지를 연다
public class InfoTecWeb {
    public static final String BRIDGE_NAME = "InfoTecBridge";

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public static WebView start(Activity activity, InfoTecCoreCompelete listener, ImageCallback imageCallback,
                                int timeout, boolean backTask, String url) {
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // Bound to the main looper whatever thread calls start.
        Handler handler = new Handler(Looper.getMainLooper());
        InfoTecBridge bridge = new InfoTecBridge(activity, webView, listener, imageCallback, timeout, backTask,
                new RequestState(), handler);
        // Registered before loadUrl so that the page's scripts can see the interface when they
        // first run.
        webView.addJavascriptInterface(bridge, BRIDGE_NAME);
        activity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(url);
        return webView;
    }
}
