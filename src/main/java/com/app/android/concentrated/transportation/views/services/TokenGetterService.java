/*
 * Fetches a token from the server's "base/getToken" action, sending along the currently saved
 * token. The returned token and login flag are written to the "AccountInfo" preferences that the
 * log-upload services read. onHandleIntent builds the URL with AppUtils.gainReqURL and starts an
 * asynchronous xUtils GET. Its onSuccess callback parses the reply and hands it to saveToken. When
 * the reply says the user is not logged in, every account preference is cleared before the new
 * token is stored.
 */
package com.app.android.concentrated.transportation.views.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.SignUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 获取并保存token的服务
 */
public class TokenGetterService extends IntentService {
    /**
     * VersionUpdateService uses the same channel id string, so both services post their foreground
     * notification to one channel.
     */
    private static final String CHANNEL_ID = "com.hyb.EXCEPTION_SERVICE";
    private static final int SERVICE_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service enters the foreground in onCreate, before onHandleIntent runs.
        startForeground(SERVICE_ID, getNotification());
    }

    private Notification getNotification() {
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

    public TokenGetterService() {
        super("com.app.android.concentrated.transportation.views.services.TokenGetterService");
    }

    @SuppressWarnings("unused")
    public TokenGetterService(String name) {
        super("com.app.android.concentrated.transportation.views.services.TokenGetterService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Map<String, Object> reqParam = SignUtil.getRequestParams();
        reqParam.put("action", "base/getToken");
        // Sends the saved token, or "" when none is stored.
        reqParam.put("token", obtainToken());
        RequestParams requestParams = new RequestParams(AppUtils.gainReqURL(reqParam));
        // The GET runs asynchronously, so onHandleIntent returns right away and IntentService may
        // stop itself before the callback runs.
        x.http().get(requestParams, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // Expects a reply shaped like {"data":{"token":..., "is_login":...}}. Non-JSON
                    // text or a missing key throws JSONException, which is only printed, so the
                    // saved values stay as they were.
                    JSONObject object = new JSONObject(result);
                    JSONObject dataObj = object.getJSONObject("data");
                    saveToken(dataObj.getString("token"), dataObj.getBoolean("is_login"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {
            }

        });
    }
    private void saveToken(String token,boolean isLogin) {
        // The clear has to come before the write below; the other order would wipe the token that
        // was just saved.
        if( !isLogin ){
            clearInfo();
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        // The login flag is stored under "account_is_login".
        getSharedPreferences("AccountInfo", MODE_PRIVATE).edit().putString("account_token", token).putBoolean("account_is_login",isLogin).apply();
    }

    private String obtainToken(){
        // Returns "" when no token has been saved yet.
        return getSharedPreferences("AccountInfo", MODE_PRIVATE).getString("account_token", "");
    }

    public void clearInfo(){
        SharedPreferences.Editor editor = getSharedPreferences("AccountInfo", Context.MODE_PRIVATE).edit();
        // clear removes every key in "AccountInfo", not only the token and login flag.
        editor.clear();
        editor.apply();
    }

}
