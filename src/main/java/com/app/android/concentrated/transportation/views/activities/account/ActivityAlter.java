/*
 * Changes the login password. The user enters the old password, the new one and a confirmation,
 * and these are checked locally before a signed request is sent. A success toast closes the
 * screen. An expired session goes to the shared expiry handling, and any other failure shows the
 * server's message.
 */
package com.app.android.concentrated.transportation.views.activities.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyToast;
import com.app.android.concentrated.transportation.views.widgets.edittext.MyEditText;

import java.util.Map;

public class ActivityAlter extends ActivityBase implements NetworkRequestCallBack{

    private MyEditText alterPre, alterNew, alterAgain;
    private RequestManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alter);
        ExitApp.getInstance().addActivity(this);
        AppUtils.setColor(this);
        onFitStatusText(true);
        bindView();
        initiate();
    }

    private void bindView(){
        alterPre = findViewById(R.id.alterPre);
        alterNew = findViewById(R.id.alterNew);
        alterAgain = findViewById(R.id.alterAgain);
    }

    private void initiate() {

    }

    /**
     * Checks run in order and stop at the first failure, so only one toast is shown: empty old,
     * empty new, empty confirmation, then a mismatch between confirmation and new password.
     */
    public void alterConfirm(View v) {
        if (TextUtils.isEmpty(alterPre.getTextEnter())) {
            MyToast.makeShort(getApplicationContext(), R.string.alter_old).show();
        } else if (TextUtils.isEmpty(alterNew.getTextEnter())) {
            MyToast.makeShort(getApplicationContext(), R.string.forget_new_password_enter).show();
        } else if (TextUtils.isEmpty(alterAgain.getTextEnter())) {
            MyToast.makeShort(getApplicationContext(), R.string.forget_new_password_enter_again).show();
        } else if (!TextUtils.equals(alterAgain.getTextEnter(), alterNew.getTextEnter())) {
            MyToast.makeShort(getApplicationContext(), R.string.register_password_enter_error).show();
        } else {

            // Created on the first valid submit only, so a screen where validation never passes
            // makes no network object.
            if (manager == null)
                manager = new RequestManager(this, this);

            Map<String, Object> _params = SignUtil.getRequestParams();
            _params.put("action", "member/alterLoginPassword");
            _params.put("token", getToken());
            // All three values are passed through AppUtils.Encrypt before they go into the
            // parameters, and the confirmation is sent alongside the new password.
            _params.put("old_password", AppUtils.Encrypt(alterPre.getTextEnter()));
            _params.put("new_password", AppUtils.Encrypt(alterNew.getTextEnter()));
            _params.put("confirm_password", AppUtils.Encrypt(alterAgain.getTextEnter()));
            // The loading dialog is closed in onReqFinish after either outcome.
            showLoading(R.string.alter_ing, true);
            manager.addReqParams(_params);
            manager.request();
        }
    }

    @Override
    public void onReqSuccess(String _response) {
        // Only a success closes the screen. On failure the entered text stays, so the user can
        // correct it and retry.
        MyToast.makeShort(getApplicationContext(), R.string.account_edit_success).show();
        ActivityAlter.this.finish();
    }

    @Override
    public void onReqFailure(boolean _expire, String _errDesc) {
        if (_expire) {
            infoExpired();
        } else {
            showWarming(_errDesc);
        }
    }

    @Override
    public void onReqFinish() {
        hideLoading();
    }

    @Override
    public boolean onKeyDown(int _keyCode, KeyEvent _keyEvent) {
        if (_keyEvent.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == _keyCode) {
            this.finish();
            return true;
        }
        return super.onKeyDown(_keyCode, _keyEvent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the lazily created manager and removes the activity from the ExitApp list it
        // joined in onCreate.
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        ExitApp.getInstance().remove(this);
    }

}
