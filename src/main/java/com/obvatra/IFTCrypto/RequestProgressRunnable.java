/*
 * Hops a progress message to the Activity's UI thread and forwards it with the fixed code 4,
 * unless the bridge's request is already done; bridge.mContext must be an Activity.
 */
package com.obvatra.IFTCrypto;

import android.app.Activity;

class RequestProgressRunnable implements Runnable {
    private String json;
    final InfoTecBridge bridge;

    RequestProgressRunnable(InfoTecBridge bridge, String json) {
        this.bridge = bridge;
        this.json = json;
    }

    @Override
    public void run() {
        ((Activity) bridge.mContext).runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (bridge.mCallback != null && bridge.requestState.done == false)
                            bridge.mCallback.onRequestProgress(4, json);
                    }
                }
        );
    }
}
