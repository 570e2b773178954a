package com.app.android.concentrated.transportation.views.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 多行文字
 * */
public class MyMultiLineTextView extends AppCompatTextView {

    public MyMultiLineTextView(Context context) {
        super(context);
    }

    public MyMultiLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
