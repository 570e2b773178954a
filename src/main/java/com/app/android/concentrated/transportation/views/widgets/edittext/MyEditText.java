/*
 * Edit text that sends the full text to one optional listener after each change, whether typed or
 * set in code, and reads its content as a String that is never null.
 */
package com.app.android.concentrated.transportation.views.widgets.edittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 輸入框：getTextEnter 取輸入內容，文字每次變化（包括 setText）都通知監聽
 * */
public class MyEditText extends AppCompatEditText {

    /**
     * Only one listener is kept. Setting another replaces it, and setting null stops the
     * notifications.
     */
    private OnTextChangeListener listener;

    public MyEditText(Context context) {
        this(context, null);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The listener gets the whole current text, not only the changed part. With no
                // listener set, the change is ignored.
                if (listener != null) listener.onTextChange(s.toString());
            }
        });
    }

    /** 輸入的文字，不會為 null */
    public String getTextEnter() {
        // AppCompatEditText.getText is nullable. Mapping null to "" lets callers compare or trim
        // the text without a null check.
        return getText() == null ? "" : getText().toString();
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        this.listener = listener;
    }

    public interface OnTextChangeListener {
        void onTextChange(String s);
    }
}
