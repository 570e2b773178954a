package com.app.android.concentrated.transportation.views.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 偽粗體文字（中文字體也能加粗）
 * */
public class MyFakeBoldTextView extends AppCompatTextView {

    public MyFakeBoldTextView(Context context) {
        this(context, null);
    }

    public MyFakeBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getPaint().setFakeBoldText(true);
    }
}
