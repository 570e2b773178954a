package com.app.android.concentrated.transportation.views.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 普通圖片（圖標、按鈕圖片）
 * */
public class MyImageHolderView extends AppCompatImageView {

    public MyImageHolderView(Context context) {
        super(context);
    }

    public MyImageHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
