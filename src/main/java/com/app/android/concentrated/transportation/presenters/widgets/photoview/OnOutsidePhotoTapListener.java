/*
 * Reports a tap outside the photo, passing the ImageView that received it.
 */
package com.app.android.concentrated.transportation.presenters.widgets.photoview;

import android.widget.ImageView;

public interface OnOutsidePhotoTapListener {
    void onOutsidePhotoTap(ImageView imageView);
}
