/*
 * Reports a tap on a view with the tap's x and y.
 */
package com.app.android.concentrated.transportation.presenters.widgets.photoview;

import android.view.View;

public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
