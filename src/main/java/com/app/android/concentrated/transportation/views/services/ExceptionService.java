/*
 * Uploads a crash log kept in a file on external storage. Each handled intent reads exception.txt
 * from a fixed exception folder and deletes it. If the text was non-empty, it is sent to the
 * "device/log" action with the device model, OS release, app version name and saved account token.
 * The start intent's own contents are never read, so every start does the same thing with whatever
 * the file holds. As in the other services here, onCreate calls startForeground with a
 * notification from getNotification before any intent is handled.
 */
package com.app.android.concentrated.transportation.views.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.FileUtils;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;

import java.util.Map;

/**
 * app错误日志上报服务
 */
public class ExceptionService extends IntentService implements NetworkRequestCallBack {
    private static final String CHANNEL_ID = "com.app.android.concentrated.transportation.EXCEPTION_SERVICE";
    private static final int SERVICE_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Puts the service in the foreground before the worker thread starts handling intents.
        startForeground(SERVICE_ID, getNotification());
    }

    private Notification getNotification() {
        // Only API 26 and above need a channel, so older versions get a plain Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "COMPANY_SERVICE", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
            return new NotificationCompat.Builder(this, CHANNEL_ID).build();
        }
        else
        {
            return new Notification();
        }
    }

    public ExceptionService() {
        super("com.app.android.concentrated.transportation.views.services.ExceptionService");
    }

    @SuppressWarnings("unused")
    public ExceptionService(String name) {
        super("com.app.android.concentrated.transportation.views.services.ExceptionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The file is read and then deleted before the emptiness check. A later intent therefore
        // does not resend the same content, even if this request fails, unless the file is written
        // again.
        String log = getAppLogCat();
        clearLogCat();
        // TextUtils.isEmpty counts both null and "" as nothing to send, so no request is made in
        // either case.
        if (!TextUtils.isEmpty(log))
        {
            // For example, model "X1" on release "10" gives "X1,10".
            String device = Build.MODEL + "," + Build.VERSION.RELEASE;
            String version = AppUtils.getVerName(this);
            Map<String, Object> reqParam = SignUtil.getRequestParams();
            reqParam.put("action", "device/log");
            reqParam.put("log", log);
            reqParam.put("device", device);
            reqParam.put("version", version);
            // This is "" when "AccountInfo" holds no "account_token".
            reqParam.put("token", onGetClientID());
            RequestManager requestManager = new RequestManager(this, this);
            requestManager.addReqParams(reqParam);
            requestManager.request();
        }
    }

    @Override
    public void onReqSuccess(String result) {
    }

    @Override
    public void onReqFailure(boolean isExpired, String errDesc) {
    }

    @Override
    public void onReqFinish() {
    }

    private String onGetClientID() {
        return getSharedPreferences("AccountInfo", MODE_PRIVATE).getString("account_token", "");
    }
    /**
     * The same folder and file name are used here and in clearLogCat, so the delete removes
     * exactly the file that was just read.
     */
    private String getAppLogCat() {
        return FileUtils.loadExceptionFile("/sdcard/Android/com.app.android.concentrated.transportation/exception/","exception.txt");
    }
    private void clearLogCat() {
        FileUtils.deleteTxtFile("/sdcard/Android/com.app.android.concentrated.transportation/exception/","exception.txt");
    }
}
