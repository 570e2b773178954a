/*
 * Reports a video upload's result: one URL string, or an expiry flag and error text.
 */
package com.app.android.concentrated.transportation.presenters.network;

public interface VideoUploadCallBack {
    void onVideoUploadSuccess(String url);
    void onVideoUploadFail(boolean isExpired, String errDesc);
}
