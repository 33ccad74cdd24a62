/*
 * Carries a completion result from a worker thread to the Activity's UI thread. There it calls the
 * bridge callback only if none was delivered yet, then marks the shared RequestState done and
 * stops the WebView; bridge.mContext must be an Activity.
 */
package com.obvatra.IFTCrypto;

import android.app.Activity;

class RequestCompleteRunnable implements Runnable {
    private boolean success;
    private String json;
    final InfoTecBridge bridge;

    RequestCompleteRunnable(InfoTecBridge bridge, boolean success, String json) {
        this.bridge = bridge;
        this.success = success;
        this.json = json;
    }

    @Override
    public void run() {
        ((Activity) bridge.mContext).runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (bridge.mCallback != null && bridge.requestState.done == false) {
                            bridge.mCallback.onRequestComplete(success, json);
                            bridge.requestState.done = true;
                            bridge._webView.stopLoading();
                        }
                    }
                }
        );
    }
}
