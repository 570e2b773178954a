/*
 * Reports a scale change: the factor and the focus point's coordinates.
 */
package com.app.android.concentrated.transportation.presenters.widgets.photoview;

public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
