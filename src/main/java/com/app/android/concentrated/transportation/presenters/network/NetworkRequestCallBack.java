/*
 * Reports a request's raw response string, or an expiry flag and error text, plus a separate
 * completion signal.
 */
package com.app.android.concentrated.transportation.presenters.network;

public interface NetworkRequestCallBack {
    void onReqSuccess(String response);
    void onReqFailure(boolean isExpired, String errDesc);
    void onReqFinish();
}
