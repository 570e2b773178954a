/*
 * Loads the support contact number from the server and offers contact actions. initiate() creates
 * a RequestManager with this activity as both context and callback, then sends a signed request
 * with action base/getSystemInfo and the user's token. onReqSuccess reads whatsapp_phone from the
 * JSON reply, keeps it in phone for linkType1 and stores it in AppAssets under WHATS_APP_PHONE,
 * where ActivityGuide reads it. onDestroy releases the manager and removes the screen from
 * ExitApp.
 */
package com.app.android.concentrated.transportation.views.activities.party;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.account.ActivityLogin;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLinkService extends ActivityBase implements NetworkRequestCallBack {
    private RequestManager manager;
    /**
     * Holds the number from the latest successful getSystemInfo reply; only onReqSuccess assigns
     * it.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_service);
        ExitApp.getInstance().addActivity(this);

        AppUtils.setColor(this);
        onFitStatusText(true);
        initiate();
    }

    private void initiate() {
        // The manager is made only when none exists; onDestroy destroys it and sets it back to
        // null.
        if (manager == null) {
            manager = new RequestManager(this, this);
        }

        // SignUtil supplies the base parameter map, to which the action and token are added before
        // the request is sent.
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "base/getSystemInfo");
        params.put("token", getToken());

        manager.addReqParams(params);
        manager.request();
    }

    public void linkType1(View view) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Opens a WhatsApp chat link built from the phone field, so it depends on the
        // getSystemInfo reply having arrived.
        intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + phone));
        startActivity(intent);
    }

    public void linkType2(View view) {
        // The click acts only when the user is not logged in: it shows a toast and opens
        // ActivityLogin through the intent field.
        if (!hadLogin()) {
            Toast.makeText(getApplicationContext(), R.string.app_no_login, Toast.LENGTH_SHORT).show();
            intent.setClass(this, ActivityLogin.class);
            startActivity(intent);
        }
    }

    @Override
    public void onReqSuccess(String message) {
        try {
            JSONObject json = new JSONObject(message);

            // If the reply has no whatsapp_phone, getString throws, the exception is printed, and
            // both phone and the stored value stay unchanged.
            phone = json.getString("whatsapp_phone");
            AppAssets.edit().putString("WHATS_APP_PHONE", phone).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReqFailure(boolean isExpired, String errDesc) {

    }

    @Override
    public void onReqFinish() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying and clearing the manager here releases it when the screen closes, before the
        // screen is removed from ExitApp.
        if (manager != null) {
            manager.destroy();
            manager = null;
        }

        ExitApp.getInstance().remove(this);
    }
}
