/*
 * Receives gesture results: drag deltas, fling start point and velocity, and scale factor with
 * focus point, optionally with drag deltas.
 */
package com.app.android.concentrated.transportation.presenters.widgets.photoview;

public interface OnGestureListener {
    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX, float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);

    void onScale(float scaleFactor, float focusX, float focusY, float dx, float dy);
}
