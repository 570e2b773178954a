/*
 * Runs the registration screen as a chain of server calls. Asking for a code sends the email and,
 * on success, starts a countdown on the obtain button. Submitting first validates the form and
 * asks the server whether the username is taken. Only when the reply says it is free does register
 * send the full form. reqIndex is set before every request and tells the shared onReqSuccess which
 * of the three replies has arrived, and onDestroy releases the manager and the countdown.
 */
package com.app.android.concentrated.transportation.views.activities.account;

import android.os.Build;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
public class ActivitySignUp extends ActivityBase implements NetworkRequestCallBack {

    /**
     * Shared by all three requests, created on first use and released in onDestroy.
     */
    private RequestManager manager;
    /**
     * Countdown on signUpObtain, built on the first successful code request.
     */
    private TimeCounter counter;

    private MyEditText signUpAccount;
    private MyEditText signUpPhone;
    private MyEditText signUpEmail;
    private MyEditText signUpCode;
    private TextView signUpObtain;
    private MyEditText signUpPassword;
    private MyEditText signUpAgain;
    private MyEditText signUpInviteCode;
    /**
     * 1 for the username check, 2 for registration, 3 for the email code; only the latest value is
     * kept.
     */
    private int reqIndex;

    private void bindView() {
        signUpAccount = findViewById(R.id.signUpAccount);
        signUpPhone = findViewById(R.id.signUpPhone);
        signUpEmail = findViewById(R.id.signUpEmail);
        signUpCode = findViewById(R.id.signUpCode);
        signUpObtain = findViewById(R.id.signUpObtain);
        signUpPassword = findViewById(R.id.signUpPassword);
        signUpAgain = findViewById(R.id.signUpAgain);
        signUpInviteCode = findViewById(R.id.signUpInviteCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ExitApp.getInstance().addActivity(this);
        AppUtils.setColor(this);
        onFitStatusText(true);
        bindView();
    }

    public void signUpGainCode(View view) {
        // Only the email is needed to request a code.
        if (TextUtils.isEmpty(signUpEmail.getTextEnter())) {
            MyToast.makeLong(getApplicationContext(), R.string.register_email_enter).show();
        } else {
            if (manager == null) {
                manager = new RequestManager(this, this);
            }
            Map<String, Object> map = SignUtil.getRequestParams();
            map.put("action", "account/registerEmailCode");
            map.put("token", getToken());
            map.put("email", signUpEmail.getTextEnter());
            showLoading(R.string.register_code_obtain_ing, true);
            manager.addReqParams(map);
            reqIndex = 3;
            manager.request();
        }
    }

    public void signUp(View view) {
        // Checks stop at the first failure in this order: account, phone, password, repeat, then
        // equality. Email, code and invite code are not checked here, so they may be sent empty.
        if (TextUtils.isEmpty(signUpAccount.getTextEnter())) {
            MyToast.makeLong(getApplicationContext(), R.string.register_account_enter).show();
        } else if (TextUtils.isEmpty(signUpPhone.getTextEnter())) {
            MyToast.makeLong(getApplicationContext(), R.string.register_phone_enter).show();
        } else if (TextUtils.isEmpty(signUpPassword.getTextEnter())) {
            MyToast.makeLong(getApplicationContext(), R.string.register_password_enter).show();
        } else if (TextUtils.isEmpty(signUpAgain.getTextEnter())) {
            MyToast.makeLong(getApplicationContext(), R.string.register_password_enter_again).show();
        } else if (!TextUtils.equals(signUpPassword.getTextEnter(), signUpAgain.getTextEnter())) {
            MyToast.makeLong(getApplicationContext(), R.string.register_password_enter_error).show();
        } else {
            //注册前先判断用户名重复
            if (manager == null) {
                manager = new RequestManager(this, this);
            }
            Map<String, Object> map = SignUtil.getRequestParams();
            map.put("action", "account/checkUsername");
            map.put("token", getToken());
            map.put("username", signUpAccount.getTextEnter());
            // register does not call showLoading, so this is the only loading view opened for the
            // whole submission.
            showLoading(R.string.register_ing, true);
            manager.addReqParams(map);
            reqIndex = 1;
            manager.request();
        }
    }

    /**
     * Sends the full form and is called only from onReqSuccess after the username check reports
     * the name free. It reads the fields again at that point, so edits made during the check are
     * what gets sent.
     */
    private void register() {
        if (manager == null) {
            manager = new RequestManager(this, this);
        }
        Map<String, Object> map = SignUtil.getRequestParams();
        map.put("action", "account/register");
        map.put("token", getToken());
        map.put("username", signUpAccount.getTextEnter());
        map.put("email", signUpEmail.getTextEnter());
        map.put("email_code", signUpCode.getTextEnter());
        map.put("telephone", signUpPhone.getTextEnter());
        // Each password field is passed through AppUtils.Encrypt separately.
        map.put("password", AppUtils.Encrypt(signUpPassword.getTextEnter()));
        map.put("confirm_password", AppUtils.Encrypt(signUpAgain.getTextEnter()));
        // The invite code is sent as typed, including when it is empty.
        map.put("invite_code", signUpInviteCode.getTextEnter());
        map.put("device", Build.MODEL + "," + Build.VERSION.RELEASE);
        map.put("version", AppUtils.getVerName(getApplicationContext()));
        manager.addReqParams(map);
        reqIndex = 2;
        manager.request();
    }

    @Override
    public void onReqSuccess(String response) {
        switch (reqIndex) {
            case 1:
                try {
                    // The check reply must hold a boolean named exists: true shows the taken-name
                    // warning and stops, and false goes on to register. A reply without that field
                    // throws, the trace is printed, and nothing else happens.
                    JSONObject jsonObject = new JSONObject(response);
                    boolean exists = jsonObject.getBoolean("exists");
                    if (exists) {
                        //用户名被注册
                        showWarming("該用戶名已被註冊，請重新輸入");
                    } else {
                        //可以注册
                        register();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                // Registration succeeded, so showFinish is called with the success text.
                showFinish(R.string.register_success);
                break;
            case 3:
                MyToast.makeShort(getApplicationContext(), R.string.app_identification_code_sent).show();
                // Built once, so later successful code requests restart the same counter with
                // 60000 and 1000.
                if (counter == null) {
                    counter = new TimeCounter(60000, 1000, signUpObtain);
                }
                counter.start();
                break;
        }
    }

    @Override
    public void onReqFailure(boolean isExpired, String errDesc) {
        // Any failure, from any of the three requests, shows the server's description.
        showWarming(errDesc);
    }

    @Override
    public void onReqFinish() {
        hideLoading();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on key-down closes the screen and consumes the event; other keys go to the base
        // class.
        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the manager and cancels the countdown, nulling both before unregistering from
        // ExitApp.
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
