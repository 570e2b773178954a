/*
 * Reports an image upload's result: a list of image strings, or an expiry flag and error text.
 */
package com.app.android.concentrated.transportation.presenters.network;

import java.util.ArrayList;

public interface ImageUploadCallBack {
    void onImageUploadSuccess(ArrayList<String> images);
    void onImageUploadFail(boolean isExpired, String errDesc);
}
