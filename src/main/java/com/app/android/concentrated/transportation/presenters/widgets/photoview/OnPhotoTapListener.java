/*
 * Reports a photo tap with its ImageView and x, y position.
 */
package com.app.android.concentrated.transportation.presenters.widgets.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
