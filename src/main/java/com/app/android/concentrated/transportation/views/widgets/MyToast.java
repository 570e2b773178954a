package com.app.android.concentrated.transportation.views.widgets;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 快捷方法
 * */
public class MyToast {

    public static Toast makeShort(Context context, int resId) {
        return Toast.makeText(context, resId, Toast.LENGTH_SHORT);
    }

    public static Toast makeShort(Context context, String text) {
        return Toast.makeText(context, text, Toast.LENGTH_SHORT);
    }

    public static Toast makeLong(Context context, int resId) {
        return Toast.makeText(context, resId, Toast.LENGTH_LONG);
    }
}
