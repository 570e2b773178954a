/*
 * Lets a view be dragged with the finger inside the screen while still treating a short
 * press-and-release as a click. DOWN records the press point. Each MOVE shifts the view by the
 * raw-coordinate change since the previous event and clamps it to the screen. UP calls the view's
 * click listener when the finger moved under 10 px on both axes.
 */
package com.app.android.concentrated.transportation.presenters.widgets;

import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;

import org.xutils.common.util.DensityUtil;

public class MoveEventTouchListener implements View.OnTouchListener {
    /**
     * lastX and lastY track the previous event so each move uses an incremental delta; x and y
     * keep the press point for the tap test on UP.
     */
    private int lastX, lastY, x, y;
    private final int screenWidth = DensityUtil.getScreenWidth();
    /**
     * The bottom limit sits 50 dp above the screen bottom, so the view cannot be dragged into that
     * band.
     */
    private final int screenHeight = DensityUtil.getScreenHeight() - DensityUtil.dip2px(50);

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                x = (int) event.getRawX();
                y = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) event.getRawX() - lastX;
                int dy = (int) event.getRawY() - lastY;
                int l = view.getLeft() + dx;
                int r = view.getRight() + dx;
                int b = view.getBottom() + dy;
                int t = view.getTop() + dy;
                // Each clamp keeps the view's size: with width 100 and l = -20, l becomes 0 and r
                // becomes 100.
                if (l < 0) {
                    l = 0;
                    r = l + view.getWidth();
                }
                if (r > screenWidth) {
                    r = screenWidth;
                    l = r - view.getWidth();
                }
                if (t < 0) {
                    t = 0;
                    b = t + view.getHeight();
                }
                if (b > screenHeight) {
                    b = screenHeight;
                    t = b - view.getHeight();
                }
                view.layout(l, t, r, b);
                // Resetting the last position makes the next delta relative to this event, not to
                // the press point.
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // A release close to the press point counts as a tap: invoke the view's click listener
                if (Math.abs(event.getRawX() - x) < 10 && Math.abs(event.getRawY() - y) < 10) {
                    try {
                        // The click listener is read from View's private fields by reflection; any
                        // exception along the way skips the tap silently.
                        Field infoField = View.class.getDeclaredField("mListenerInfo");
                        infoField.setAccessible(true);
                        Object listenerInfo = infoField.get(view);
                        Field clickField = listenerInfo.getClass().getDeclaredField("mOnClickListener");
                        clickField.setAccessible(true);
                        Object listener = clickField.get(listenerInfo);
                        if (listener != null && listener instanceof View.OnClickListener) {
                            ((View.OnClickListener) listener).onClick(view);
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            default:
                break;
        }
        // Consuming every event keeps the view's own click handling from running, which is why the
        // tap is dispatched by hand on UP.
        return true;
    }
}
