/*
 * Runs the forgotten-password screen: one handler asks the server to email a verification code,
 * and another sends the email, that code and the new password twice to reset it. Both handlers
 * share one lazily created RequestManager and record in reqIndex which request is in flight. The
 * single onReqSuccess callback uses that value to show the right toast and then either start the
 * resend countdown after a code request or close the screen after a reset. onDestroy releases the
 * manager and the countdown and unregisters the screen from ExitApp.
 */
package com.app.android.concentrated.transportation.views.activities.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.models.utils.TimeCounter;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyToast;
import com.app.android.concentrated.transportation.views.widgets.edittext.MyEditText;

import java.util.Map;

/**
 * 忘记密码界面
 */
public class ActivityForget extends ActivityBase implements NetworkRequestCallBack {

    /**
     * Created on the first request and reused for every later one; released and set back to null
     * in onDestroy.
     */
    private RequestManager manager;
    /**
     * Countdown bound to the forgetObtain button, built on the first successful code request and
     * null until then.
     */
    private TimeCounter counter;

    private TextView forgetObtain;
    private MyEditText forgetEmail;
    private MyEditText forgetCode;
    private MyEditText forgetPassword;
    private MyEditText forgetAgain;
    /**
     * Kind of the latest request: 1 for the emailed code, 2 for the reset. It is set just before
     * request() so onReqSuccess knows which branch to run, and it holds only the most recent
     * value.
     */
    private int reqIndex;

    private void bindView() {
        forgetObtain = findViewById(R.id.forgetObtain);
        forgetEmail = findViewById(R.id.forgetEmail);
        forgetCode = findViewById(R.id.forgetCode);
        forgetPassword = findViewById(R.id.forgetPassword);
        forgetAgain = findViewById(R.id.forgetAgain);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);
        // Registered with ExitApp here and removed again at the end of onDestroy.
        ExitApp.getInstance().addActivity(this);
        AppUtils.setColor(this);
        onFitStatusText(true);
        bindView();
        initiate();
    }

    private void initiate() {
    }

    public void forgetGainCode(View view) {
        // Only the email is required to ask for a code; the other fields are not read here.
        if (TextUtils.isEmpty(forgetEmail.getTextEnter())) {
            MyToast.makeLong(getApplicationContext(), R.string.register_email_enter).show();
        } else {
            if (manager == null) {
                manager = new RequestManager(this, this);
            }
            // Base parameters come from SignUtil, then the action, token and email are added on
            // top.
            Map<String, Object> map = SignUtil.getRequestParams();
            map.put("action", "account/forgetEmailCode");
            map.put("token", getToken());
            map.put("email", forgetEmail.getTextEnter());
            showLoading(R.string.register_code_obtain_ing, true);
            manager.addReqParams(map);
            reqIndex = 1;
            manager.request();
        }
    }

    public void forget(View view) {
        // Checks run in field order and stop at the first problem, so with an empty code and empty
        // passwords only the code message shows. The two passwords are compared as typed text,
        // before any encryption.
        if (TextUtils.isEmpty(forgetEmail.getTextEnter())) {
            MyToast.makeLong(getApplicationContext(), R.string.register_email_enter).show();
        } else if (TextUtils.isEmpty(forgetCode.getTextEnter())) {
            MyToast.makeLong(getApplicationContext(), R.string.register_code_enter).show();
        } else if (TextUtils.isEmpty(forgetPassword.getTextEnter())) {
            MyToast.makeLong(getApplicationContext(), R.string.register_password_enter).show();
        } else if (TextUtils.isEmpty(forgetAgain.getTextEnter())) {
            MyToast.makeLong(getApplicationContext(), R.string.register_password_enter_again).show();
        } else if (!TextUtils.equals(forgetPassword.getTextEnter(), forgetAgain.getTextEnter())) {
            MyToast.makeLong(getApplicationContext(), R.string.register_password_enter_error).show();
        } else {
            if (manager == null) {
                manager = new RequestManager(this, this);
            }
            Map<String, Object> map = SignUtil.getRequestParams();
            map.put("action", "account/resetPassword");
            map.put("token", getToken());
            map.put("email_code", forgetCode.getTextEnter());
            map.put("email", forgetEmail.getTextEnter());
            // Each password field goes through AppUtils.Encrypt on its own, and the server
            // receives the two results rather than the typed text.
            map.put("password", AppUtils.Encrypt(forgetPassword.getTextEnter()));
            map.put("confirm_password", AppUtils.Encrypt(forgetAgain.getTextEnter()));
            showLoading(R.string.alter_ing, true);
            manager.addReqParams(map);
            reqIndex = 2;
            manager.request();
        }
    }

    @Override
    public void onReqSuccess(String response) {
        switch (reqIndex) {
            // Code sent: the counter is built only once, so a second successful request calls
            // start on the same instance.
            case 1:
                MyToast.makeShort(getApplicationContext(), R.string.app_identification_code_sent).show();
                if (counter == null) {
                    // Given 60000 and 1000 together with the button it drives; kept for the life
                    // of the screen.
                    counter = new TimeCounter(60000, 1000, forgetObtain);
                }
                counter.start();
                break;
            case 2:
                MyToast.makeShort(getApplicationContext(), R.string.forget_new_password_success).show();
                finish();
                break;
        }
    }

    @Override
    public void onReqFailure(boolean isExpired, String errDesc) {
        // isExpired is not used; every failure just shows the server's description.
        showWarming(errDesc);
    }

    @Override
    public void onReqFinish() {
        hideLoading();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on key-down closes the screen and consumes the event; any other key goes to the
        // base class.
        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the request manager and cancels any running countdown, nulling each so a
        // repeated call does nothing.
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        if (counter != null) {
            counter.cancel();
            counter = null;
        }
        ExitApp.getInstance().remove(this);
    }
}
