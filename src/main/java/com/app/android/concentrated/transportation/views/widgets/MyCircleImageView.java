package com.app.android.concentrated.transportation.views.widgets;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 圓形圖片（按較短邊裁成圓形）
 * */
public class MyCircleImageView extends AppCompatImageView {

    public MyCircleImageView(Context context) {
        this(context, null);
    }

    public MyCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int w = view.getWidth(), h = view.getHeight(), size = Math.min(w, h);
                outline.setOval((w - size) / 2, (h - size) / 2, (w + size) / 2, (h + size) / 2);
            }
        });
        setClipToOutline(true);
    }
}
