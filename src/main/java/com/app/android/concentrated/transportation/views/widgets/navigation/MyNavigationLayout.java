/*
 * Builds a horizontal bar of equal-width text tabs from the fixed labels in TABS. A tab click and
 * a call from code both go through setSelection, which colours and bolds the chosen tab, greys the
 * rest and then tells the listener the index. No tab is highlighted until setSelection is first
 * called.
 */
package com.app.android.concentrated.transportation.views.widgets.navigation;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.app.android.concentrated.transportation.R;

import org.xutils.common.util.DensityUtil;

/**
 * 底部導航欄：首頁 / 商城 / 我的，選中的一項用主題色
 * */
public class MyNavigationLayout extends LinearLayout {

    private static final String[] TABS = {"首頁", "商城", "我的"};
    private OnNavigationItemSelectListener listener;

    public MyNavigationLayout(Context context) {
        this(context, null);
    }

    public MyNavigationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int padding = DensityUtil.dip2px(12);
        for (int i = 0; i < TABS.length; i++) {
            TextView tab = new TextView(context);
            tab.setId(View.generateViewId());
            // The tag holds the tab's index. The shared click lambda reads it back for
            // setSelection, and the cast to int relies on it being the boxed Integer set here.
            tab.setTag(i);
            tab.setText(TABS[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setPadding(0, padding, 0, padding);
            tab.setTextColor(ContextCompat.getColor(context, R.color.colorTextGray));
            tab.setOnClickListener(v -> setSelection((int) v.getTag()));
            // Width 0 with weight 1 gives each of the three tabs an equal share of the bar's
            // width.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void setOnNavigationItemSelectListener(OnNavigationItemSelectListener listener) {
        this.listener = listener;
    }

    /** 更新選中樣式並通知監聽 */
    public void setSelection(int index) {
        // The loop walks the children, so it assumes every child is one of the TextViews added in
        // the constructor.
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setTextColor(ContextCompat.getColor(getContext(), i == index ? R.color.colorTheme : R.color.colorTextGray));
            tab.setTypeface(null, i == index ? Typeface.BOLD : Typeface.NORMAL);
            tab.setSelected(i == index);
        }
        // The listener is called on every call, including a reselect of the current tab. An index
        // outside 0..2 leaves all tabs grey and is still reported.
        if (listener != null) listener.onNavigationItemSelect(index);
    }

    public interface OnNavigationItemSelectListener {
        void onNavigationItemSelect(int index);
    }
}
