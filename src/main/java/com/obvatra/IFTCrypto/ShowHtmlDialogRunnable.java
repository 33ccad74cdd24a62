/*
 * Started on a worker thread by InfoTecBridge.userAction, it switches to the Activity's UI thread
 * and shows a plain Dialog. The dialog holds a new JavaScript-enabled WebView rendering the
 * URL-decoded HTML above a hidden EditText, in an 800x600 px window. bridge.mContext must be an
 * Activity.
 */
package com.obvatra.IFTCrypto;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.net.URLDecoder;

class ShowHtmlDialogRunnable implements Runnable {
    private String html;
    final InfoTecBridge bridge;

    ShowHtmlDialogRunnable(InfoTecBridge bridge, String html) {
        this.bridge = bridge;
        this.html = html;
    }

    @Override
    public void run() {
        ((Activity) bridge.mContext).runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Dialog htmlDialog = new Dialog(bridge.mContext);
                        LinearLayout linearLayout = new LinearLayout(bridge.mContext);
                        WebView myWebView = new WebView(bridge.mContext);
                        // 텍스트박스
                        EditText mEditText = new EditText(bridge.mContext);

                        mEditText.setVisibility(View.GONE);

                        // URL-decoding turns "%3Cb%3Ehi%3C%2Fb%3E" into "<b>hi</b>" and "+" into a
                        // space; a malformed escape throws IllegalArgumentException on the UI
                        // thread. The null base URL leaves relative links unresolved.
                        myWebView.loadDataWithBaseURL(null, URLDecoder.decode(html), "text/html", "UTF-8", null);

                        myWebView.setScrollbarFadingEnabled(false);
                        myWebView.setHorizontalScrollBarEnabled(false);
                        myWebView.getSettings().setJavaScriptEnabled(true);
                        myWebView.clearCache(true);

                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        linearLayout.addView(myWebView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        linearLayout.addView(mEditText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        htmlDialog.setContentView(linearLayout);
                        // setLayout comes after setContentView, and its sizes are raw pixels, not
                        // dp.
                        htmlDialog.getWindow().setLayout(800, 600);
                        htmlDialog.show();
                    }
                }
        );
    }
}
