/*
 * Wraps Android runtime permission checks and requests, plus a notification-permission check,
 * behind static helpers. Each check method funnels into checkPermission, which asks the Context
 * whether one permission is granted. Each request method funnels into requestPermission, which
 * hands an array of permissions to the Activity. The answer arrives later in the Activity's result
 * callback, where checkRequestPermissionsResult can read it. isOpenPermission calls
 * isNotificationEnable and, when notifications are off, shows a dialog leading to the app's
 * settings page; the NotificationManager it relies on is cached in a static field shared by every
 * call.
 */
package com.app.android.concentrated.transportation.models.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.app.android.concentrated.transportation.R;

import org.xutils.x;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 *权限管理类
 */

public class PermissionUtils {

    /**
     * 两个静态常量String，用反射技术去AppOpsManager中获取。
     */
    private static String CHECK_OP_NO_THROW = "checkOpNoThrow";
    /**
     * Name of the AppOpsManager constant read by reflection in isNotificationEnable;
     * CHECK_OP_NO_THROW above names the method invoked with it.
     */
    private static String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    /**
     * Filled on the first getNotificationManager call and reused from then on, whatever Context
     * later calls pass.
     */
    private static NotificationManager mNotificationManager;


    /**
     * 判断是否有该权限
     */
    public static boolean checkCameraPermission(Context context) {
        return checkPermission(context, Manifest.permission.CAMERA);
    }

    /**
     * Storage counts as granted only when both read and write external storage are granted.
     */
    public static boolean checkSDCardPermission(Context context) {
        return checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                && checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean checkMicrophonePermission(Context context) {
        return checkPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean checkPhoneCallPermission(Context context) {
        return checkPermission(context, Manifest.permission.CALL_PHONE);
    }

    /**
     * 请求权限
     */
    public static void requestCameraPermission(Activity activity, int requestCode) {
        requestPermission(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    public static void requestMicrophoneaPermission(Activity activity, int requestCode) {
        requestPermission(activity, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
    }

    public static void requestPhoneCallPermission(Activity activity, int requestCode) {
        requestPermission(activity, new String[]{Manifest.permission.CALL_PHONE}, requestCode);
    }

    public static void requestSDCardPermission(Activity activity, int requestCode) {
        requestPermission(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

    }


    /**
     * Asks for write storage, camera, phone call and audio recording in one system request, so all
     * four results come back under the one requestCode.
     */
    public static void requestALLPermission(Activity activity, int requestCode) {
        requestPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA,Manifest.permission.CALL_PHONE,Manifest.permission.RECORD_AUDIO}, requestCode);

    }
    public static void requestAvatarPermission(Activity activity, int requestCode) {
        requestPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA}, requestCode);

    }
    public static void requestStoragePermission(Activity activity, int requestCode) {
        requestPermission(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

    }

    /**
     * 判断执行请求权限之后的回调结果
     */
    public static boolean checkRequestPermissionsResult(int[] grantResults) {

        // Only the first entry is examined, so when several permissions were requested the others
        // do not affect the answer; an empty array gives false.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * 检查权限是否开启
     *
     * @return 权限是否有效
     * 已开启，true
     * 未开启，false
     */

    private static boolean checkPermission(Context context, String permissionStr) {

        // Context.checkSelfPermission reports the current grant state without prompting the user.
        if (context.checkSelfPermission(permissionStr) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * 请求权限
     */
    public static void requestPermission(Activity activity, String[] permissionStrs, int requestCode) {
        // The system prompt runs asynchronously and its outcome reaches the Activity's
        // onRequestPermissionsResult with this same requestCode, so callers use distinct codes to
        // tell requests apart.
        activity.requestPermissions(permissionStrs, requestCode);
    }


    /**
     * 判断是否开启通知权限
     */

    public static boolean isOpenPermission(final Context con) {
        // Returns false at once while the dialog is still showing; tapping confirm only opens
        // settings and does not change this return value. con builds the dialog, so it must be a
        // Context able to show one, such as an Activity.
        if (!isNotificationEnable(con)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(con);
            // Not cancelable, so only the confirm button dismisses it.
            builder.setCancelable(false);
            builder.setTitle("通知权限没有打开");
            builder.setMessage("请手动打开通知栏的权限哦");
            builder.setPositiveButton(R.string.app_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the system application-details screen for this app's package, where
                    // notifications can be switched on.
                    Intent intent = new Intent().setAction("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.fromParts("package", x.app().getApplicationContext().getPackageName(), null));
                    // Needed because the Intent is started from the application context rather
                    // than from an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    x.app().startActivity(intent);
                }
            });
            builder.show();
            return false;
        } else {
            return true;
        }

    }

    /**
     * 判断通知权限是否打开
     */
    public static boolean isNotificationEnable(Context con) {
        // From API 24 the NotificationManager answers directly; if it is null, or on older
        // versions, control falls through to the AppOps reflection path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (getNotificationManager(con) != null) {
                return getNotificationManager(con).areNotificationsEnabled();
            }

        }

        AppOpsManager appOpsManager = (AppOpsManager) con.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo applicationInfo = con.getApplicationInfo();
        String packName = con.getApplicationContext().getPackageName();
        int uid = applicationInfo.uid;
        boolean flag = false;
        try {
            // checkOpNoThrow and OP_POST_NOTIFICATION are looked up by name through reflection;
            // the field is static, so the argument passed to field.get is ignored.
            Class appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method method = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field field = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);
            int val = (Integer) field.get(Integer.class);
            // Only MODE_ALLOWED counts as enabled; any other mode, or any reflection failure
            // caught below, leaves flag false.
            flag = (Integer) method.invoke(appOpsManager, val, uid, packName) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;

    }

    /**
     * 获取通知控制
     */
    private static NotificationManager getNotificationManager(Context context) {
        // Double-checked lazy initialisation locked on AppUtils.class; only the first Context
        // passed is used to fetch the service.
        if (mNotificationManager == null) {
            synchronized (AppUtils.class) {
                if (mNotificationManager == null) {
                    mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                }
            }
        }
        return mNotificationManager;
    }


}
