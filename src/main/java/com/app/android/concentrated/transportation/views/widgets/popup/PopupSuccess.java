/*
 * Order-success dialog four fifths of the screen wide that can only be left through its check-up
 * button. setCancelable(false) keeps back presses and outside touches from closing it. The button
 * dismisses the dialog and then calls the listener if one is set.
 */
package com.app.android.concentrated.transportation.views.widgets.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

import com.app.android.concentrated.transportation.R;

/**
 * 訂單提交成功窗：不可取消，只能點“查看訂單”
 * */
public class PopupSuccess extends Dialog {

    private OnSuccessCheckUpListener listener;

    public PopupSuccess(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.popup_success);
        getWindow().setLayout(context.getResources().getDisplayMetrics().widthPixels * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        setCancelable(false);
        findViewById(R.id.successCheckUp).setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onSuccessCheckUp();
        });
    }

    public void setOnSuccessCheckUpListener(OnSuccessCheckUpListener listener) {
        this.listener = listener;
    }

    public interface OnSuccessCheckUpListener {
        void onSuccessCheckUp();
    }
}
