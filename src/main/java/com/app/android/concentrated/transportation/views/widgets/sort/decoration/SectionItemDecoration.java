/*
 * Item decoration that gives each row starting a new section a header band headerHeight tall, with
 * the section letter drawn in it. A row starts a section when its section, by
 * ExpressFirmComparator.getSection, differs from the row before it, so headers fall at section
 * starts only in a sorted list. getItemOffsets reserves the space and onDraw paints into it,
 * beneath the rows.
 */
package com.app.android.concentrated.transportation.views.widgets.sort.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.beans.ExpressFirmBean;
import com.app.android.concentrated.transportation.views.widgets.sort.ExpressFirmComparator;

import java.util.List;

/**
 * Draws a letter header above the first firm of each section. Keeps the list it is given, so
 * the owner must refill that list rather than replace it.
 */
public class SectionItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Held by reference and read on every layout and draw. Adapter positions index straight into
     * it, so it must be the same list object the adapter shows.
     */
    private final List<ExpressFirmBean> data;
    private final Paint backgroundPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int headerHeight;
    private final int textLeft;

    public SectionItemDecoration(Context context, List<ExpressFirmBean> data) {
        this.data = data;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // 28 dp at density 3 gives 84 px. The int cast drops any fraction.
        headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, dm);
        textLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, dm);
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.colorBackground));
        textPaint.setColor(ContextCompat.getColor(context, R.color.colorTextGray));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm));
    }

    private boolean isSectionStart(int position) {
        // getChildAdapterPosition gives NO_POSITION (-1) for rows being removed, and a stale
        // position can run past a list that has shrunk. Both cases give no header.
        if (position < 0 || position >= data.size()) {
            return false;
        }
        return position == 0 || !ExpressFirmComparator.getSection(data.get(position))
                .equals(ExpressFirmComparator.getSection(data.get(position - 1)));
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        outRect.set(0, isSectionStart(parent.getChildAdapterPosition(view)) ? headerHeight : 0, 0, 0);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (!isSectionStart(position)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The band ends where the row's top margin begins and moves with the row's animated
            // translation. Its top is that edge minus headerHeight, which is inside the offset
            // getItemOffsets reserved.
            float bottom = child.getTop() - params.topMargin + child.getTranslationY();
            float top = bottom - headerHeight;
            c.drawRect(left, top, right, bottom, backgroundPaint);
            // Same centring as the side index: this places the letter's visual middle at the
            // middle of the band.
            float baseline = top + headerHeight / 2f - (fm.ascent + fm.descent) / 2;
            c.drawText(ExpressFirmComparator.getSection(data.get(position)), left + textLeft, baseline, textPaint);
        }
    }
}
