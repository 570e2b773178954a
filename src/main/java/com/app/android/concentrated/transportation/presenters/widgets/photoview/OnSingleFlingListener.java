/*
 * Handles a fling from two MotionEvents and velocities, returning a boolean.
 */
package com.app.android.concentrated.transportation.presenters.widgets.photoview;

import android.view.MotionEvent;

public interface OnSingleFlingListener {
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
