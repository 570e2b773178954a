/*
 * Shows one notice: initiate sends a "notice/getInfo" request for the "MESSAGE_ID" intent extra,
 * and onReqSuccess puts the returned title, date and content into three text views. A response
 * missing any of those keys, or a failed request, switches to the empty state through onShowNone.
 * onReqFinish hides the loading indicator shown before the request.
 */
package com.app.android.concentrated.transportation.views.activities.party;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyFakeBoldTextView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMessageDtl extends ActivityBase implements NetworkRequestCallBack {

    private MyFakeBoldTextView messageDtlTitle;
    private TextView messageDtlDate;
    private TextView messageDtlContent;
    private RequestManager manager;

    private void bindView() {
        messageDtlTitle = findViewById(R.id.messageDtlTitle);
        messageDtlDate = findViewById(R.id.messageDtlDate);
        messageDtlContent = findViewById(R.id.messageDtlContent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_dtl);

        ExitApp.getInstance().addActivity(this);

        AppUtils.setColor(this);
        onFitStatusText(true);
        bindView();
        initiate();
    }

    private void initiate() {

        // The indicator is hidden again in onReqFinish.
        onShowLoading();

        if (manager == null)
            manager = new RequestManager(this, this);

        // SignUtil supplies the base parameters, and the action, token and notice id are added to
        // them.
        Map<String, Object> paramsMap = SignUtil.getRequestParams();
        paramsMap.put("action", "notice/getInfo");
        paramsMap.put("token", getToken());
        paramsMap.put("id", getIntent().getStringExtra("MESSAGE_ID"));

        manager.addReqParams(paramsMap);
        manager.request();
    }

    @Override
    public void onReqSuccess(final String response) {
        try {
            JSONObject object = new JSONObject(response);
            messageDtlTitle.setText(object.getString("title"));
            messageDtlDate.setText(object.getString("date"));
            messageDtlContent.setText(object.getString("content"));
        } catch (JSONException e) {
            e.printStackTrace();
            onShowNone();
        }
    }

    @Override
    public void onReqFailure(boolean expired, String errDesc) {
        // Expired sessions go to infoExpired and other errors are shown as a warning; both paths
        // then show the empty state.
        if (expired) {
            infoExpired();
        } else {
            showWarming(errDesc);
        }
        onShowNone();
    }

    @Override
    public void onReqFinish() {
        onHideLoading();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key press finishes the screen and consumes the event.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;
                default:
                    break;
            }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the request manager and unregisters from ExitApp, pairing with addActivity in
        // onCreate.
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        ExitApp.getInstance().remove(this);
    }

}
