/*
 * Runs as a foreground IntentService that uploads one error log, passed in the start intent's
 * "ERR_LOGCAT" extra, to the server's "device/log" action. The upload also carries the device
 * model, OS release, app version name and the saved account token. onCreate posts a notification
 * built by getNotification before any intent is handled. onHandleIntent then builds the parameter
 * map on the IntentService worker thread and hands it to a RequestManager that reports back
 * through this service's callbacks.
 */
package com.app.android.concentrated.transportation.views.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;

import java.util.Map;

/**
 * app错误日志上报服务
 */
public class AppErrReportService extends IntentService implements NetworkRequestCallBack {
    private static final String CHANNEL_ID = "com.app.android.concentrated.transportation.APP_ERR_REPORT_SERVICE";
    /**
     * Id passed to startForeground; Android requires a foreground notification id other than 0.
     */
    private static final int SERVICE_ID = 1;
    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate so the service is already in the foreground before onHandleIntent runs
        // on the worker thread.
        startForeground(SERVICE_ID, getNotification());
    }
    private Notification getNotification() {
        // Notification channels exist only from API 26, so older versions get a bare Notification
        // with no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "COMPANY_SERVICE", NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel whose id already exists does not make a second one, so repeated
            // onCreate calls are harmless.
            manager.createNotificationChannel(channel);
            return new NotificationCompat.Builder(this, CHANNEL_ID).build();
        }
        else
        {
            return new Notification();
        }
    }

    public AppErrReportService() {
        // The string names IntentService's worker thread and matters only for debugging.
        super("com.app.android.concentrated.transportation.views.services.AppErrReportService");
    }

    @SuppressWarnings("unused")
    public AppErrReportService(String name) {
        // The name argument is ignored and the same fixed worker-thread name is used.
        super("com.app.android.concentrated.transportation.views.services.AppErrReportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getStringExtra gives null when the extra is absent, and no check is made before it goes
        // into the map.
        String log = intent.getStringExtra("ERR_LOGCAT");
        // Model and OS release joined by a comma, e.g. model "X1" on release "10" gives "X1,10".
        String device = Build.MODEL + "," + Build.VERSION.RELEASE;
        String version = AppUtils.getVerName(this);
        // The four fields added below go on top of SignUtil's base map and replace any entries
        // with the same keys.
        Map<String, Object> reqParam = SignUtil.getRequestParams();
        reqParam.put("action", "device/log");
        reqParam.put("log", log);
        reqParam.put("device", device);
        reqParam.put("version", version);
        // Reads the "account_token" value that TokenGetterService saves in the same "AccountInfo"
        // preferences.
        reqParam.put("token", onGetClientID());
        RequestManager requestManager = new RequestManager(this, this);
        requestManager.addReqParams(reqParam);
        // IntentService stops itself once onHandleIntent returns and no other intents are queued.
        requestManager.request();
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
        // This returns an empty string when no token has been saved.
        return getSharedPreferences("AccountInfo", MODE_PRIVATE).getString("account_token", "");
    }
}
