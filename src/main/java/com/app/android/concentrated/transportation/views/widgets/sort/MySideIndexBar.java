/*
 * Custom view that splits its height, minus the navigation bar height, into 27 equal slots, one
 * per INDEX entry, and maps a finger's vertical position to a slot. While a finger is down or
 * moving, each change of slot highlights that entry, shows it in the optional overlay and reports
 * it to the listener. Lifting or cancelling clears the highlight and hides the overlay. The slot
 * height is recomputed on every draw and touch, so a new bar height applies at once.
 */
package com.app.android.concentrated.transportation.views.widgets.sort;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.app.android.concentrated.transportation.R;

/**
 * Vertical A-Z and "#" index. Touching a letter reports it and shows it in the overlay text
 * view until the finger is lifted.
 */
public class MySideIndexBar extends View {

    private static final String[] INDEX = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int textColor;
    private final int touchedColor;
    private int navigationBarHeight;
    /**
     * -1 means nothing is touched, so no entry is drawn in touchedColor.
     */
    private int touchedIndex = -1;
    private TextView overlayTextView;
    private OnIndexTouchedChangedListener listener;

    public MySideIndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics()));
        textColor = ContextCompat.getColor(context, R.color.colorTextGray);
        touchedColor = ContextCompat.getColor(context, R.color.colorTheme);
    }

    /**
     * The letters use the view height minus this height.
     */
    public void setNavigationBarHeight(int height) {
        navigationBarHeight = height;
        invalidate();
    }

    public MySideIndexBar setOverlayTextView(TextView overlay) {
        overlayTextView = overlay;
        return this;
    }

    public void setOnIndexChangedListener(OnIndexTouchedChangedListener listener) {
        this.listener = listener;
    }

    private float itemHeight() {
        // Clamped at 0 so that a view shorter than the bar height gives empty slots rather than
        // negative ones. For example, a height of 540 with a bar of 0 gives 540 / 27 = 20 px per
        // slot.
        return Math.max(0, getHeight() - navigationBarHeight) / (float) INDEX.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = itemHeight();
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Centres each letter in its slot. Ascent is negative, so subtracting half of ascent plus
        // descent moves the baseline below the slot centre by half the glyph height.
        float baseline = itemHeight / 2 - (fm.ascent + fm.descent) / 2;
        for (int i = 0; i < INDEX.length; i++) {
            paint.setColor(i == touchedIndex ? touchedColor : textColor);
            canvas.drawText(INDEX[i], getWidth() / 2f, itemHeight * i + baseline, paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float itemHeight = itemHeight();
                // Before layout, or when the bar height takes the whole view, the slot height is
                // 0, and dividing by it would give no usable index.
                if (itemHeight <= 0) {
                    break;
                }
                // Clamping keeps drags past either end on the first or last entry. With 20 px
                // slots, y = 95 gives slot 4, "E", and y = 600 gives 30, which is clamped to 26,
                // "#".
                int index = Math.max(0, Math.min(INDEX.length - 1, (int) (event.getY() / itemHeight)));
                if (index != touchedIndex) {
                    touchedIndex = index;
                    if (overlayTextView != null) {
                        overlayTextView.setText(INDEX[index]);
                        overlayTextView.setVisibility(VISIBLE);
                    }
                    if (listener != null) {
                        listener.onIndexChanged(INDEX[index], index);
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchedIndex = -1;
                if (overlayTextView != null) {
                    overlayTextView.setVisibility(GONE);
                }
                invalidate();
                break;
        }
        // Returning true for every event, DOWN included, keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    public interface OnIndexTouchedChangedListener {
        void onIndexChanged(String index, int position);
    }
}
