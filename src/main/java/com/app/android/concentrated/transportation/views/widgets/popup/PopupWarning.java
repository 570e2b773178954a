/*
 * Warning dialog four fifths of the screen wide, with a title, a message and one confirm button.
 * The message can come from a plain string or a string resource, and the title from a resource.
 * Confirming dismisses the dialog and then notifies the listener when one is set.
 */
package com.app.android.concentrated.transportation.views.widgets.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;

/**
 * 警示窗：標題、內容和一個確定按鈕
 * */
public class PopupWarning extends Dialog {

    private final TextView warningTitle;
    private final TextView warningContent;
    private OnWarningConfirmListener listener;

    public PopupWarning(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.popup_warning);
        getWindow().setLayout(context.getResources().getDisplayMetrics().widthPixels * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        warningTitle = findViewById(R.id.warningTitle);
        warningContent = findViewById(R.id.warningContent);
        findViewById(R.id.warningConfirm).setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onWarningConfirm();
        });
    }

    /**
     * Only the resource-id form of setTitle is overridden. setTitle(CharSequence) keeps Dialog's
     * behaviour and does not touch warningTitle.
     */
    @Override
    public void setTitle(int titleId) {
        warningTitle.setText(titleId);
    }

    public void setContent(String content) {
        warningContent.setText(content);
    }

    public void setContent(int resId) {
        warningContent.setText(resId);
    }

    public void setOnWarningConfirmListener(OnWarningConfirmListener listener) {
        this.listener = listener;
    }

    public interface OnWarningConfirmListener {
        void onWarningConfirm();
    }
}
