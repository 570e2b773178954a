/*
 * Subclass of MyEditText with no behaviour of its own, so it keeps the text-change listener and
 * getTextEnter. Layouts can style it on its own.
 */
package com.app.android.concentrated.transportation.views.widgets.edittext;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 多行輸入框（資料編輯、備註），功能同 MyEditText
 * */
public class MyEditTextView extends MyEditText {

    public MyEditTextView(Context context) {
        super(context);
    }

    public MyEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
