package com.app.android.concentrated.transportation.models.utils.exception;

import android.content.pm.PackageManager;
import android.provider.Settings;

import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.SignUtil;

import org.xutils.x;

/**
 * Device and app facts for crash and request-error reports.
 */
public class ExceptionHandlerUtility {

    public static String getCurrentTime() {
        return AppUtils.currentTime();
    }

    public static String getVerName() {
        return AppUtils.getVerName(x.app());
    }

    public static int getVerCode() {
        try {
            return x.app().getPackageManager().getPackageInfo(x.app().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /* 设备ID */
    public static String getMid() {
        return Settings.Secure.getString(x.app().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMD5Str(String str) {
        return SignUtil.MD5(str.getBytes());
    }
}
