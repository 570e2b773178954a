/*
 * Reports a drag movement as horizontal and vertical deltas dx and dy.
 */
package com.app.android.concentrated.transportation.presenters.widgets.photoview;

public interface OnViewDragListener {
    void onDrag(float dx, float dy);
}
