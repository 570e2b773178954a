/*
 * Runs a countdown on a TextView: each tick shows the remaining seconds and makes it unclickable
 * with a disabled background, and the finish clears the text and restores clickability and the
 * normal background.
 */
package com.app.android.concentrated.transportation.models.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;

import java.lang.ref.WeakReference;

public class TimeCounter extends CountDownTimer {

    /**
     * Weak, so a pending timer does not keep the view alive; ticks after the view is collected do
     * nothing.
     */
    private final WeakReference<TextView> reference;

    public TimeCounter(long millisInFuture, long countDownInterval, TextView timeCounter) {
        super(millisInFuture, countDownInterval);
        reference = new WeakReference<>(timeCounter);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (reference.get() != null) {
            // Whole seconds by integer division; for example, 59500 ms shows 59.
            reference.get().setText(AppUtils.mosaicString("剩餘 ", millisUntilFinished / 1000 + " 秒"));
            reference.get().setClickable(false);
            reference.get().setBackgroundResource(R.drawable.btn_unable);
        }

    }

    @Override
    public void onFinish() {
        if (reference.get() != null) {
            reference.get().setText(null);
            reference.get().setClickable(true);
            reference.get().setBackgroundResource(R.drawable.btn_obtain_code);
        }
    }
}
