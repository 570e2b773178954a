/*
 * Notifies a listener of a matrix change, passing the resulting RectF.
 */
package com.app.android.concentrated.transportation.presenters.widgets.photoview;

import android.graphics.RectF;

public interface OnMatrixChangedListener {
    void onMatrixChanged(RectF rect);
}
