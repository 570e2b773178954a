/*
 * One screen edits a single profile field, chosen by the EDIT_TYPE extra: nickname, email,
 * introduction (text) or gender (two boxes). initiate sets the title, the starting value, the
 * request parameter name and the result code for that type. editFinish sends the value, and on
 * success the screen broadcasts a refresh and returns the text through editClose. The back key
 * also goes through editClose, so the caller always gets the current text.
 */
package com.app.android.concentrated.transportation.views.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.AssetString;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyToast;
import com.app.android.concentrated.transportation.views.widgets.edittext.MyEditTextView;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ActivityEdit extends ActivityBase implements NetworkRequestCallBack{

    private TextView editTitle, editFinish;
    private MyEditTextView editEnter;
    private CheckBox genderCheckMale, genderCheckFemale;
    private LinearLayout editGenderCan;

    private RequestManager manager;
    /**
     * Parameter name for the server request, fixed in initiate by the edit type. editFinish
     * depends on it being set.
     */
    private String ACTION_KEY;
    /**
     * RESULT_CODE is returned through setResult. EDIT_GENDER holds 0, 1 or 2 and is only used for
     * gender edits.
     */
    private int RESULT_CODE, EDIT_GENDER;

    /*系統方法*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        ExitApp.getInstance().addActivity(this);
        AppUtils.setColor(this);//修改狀態欄顏色
        onFitStatusText(true);
        bindView();
        initiate();
    }

    //綁定界面
    private void bindView() {
        editTitle = findViewById(R.id.editTitle);
        editEnter = findViewById(R.id.editEnter);
        editGenderCan = findViewById(R.id.editGenderCan);
        // The boxes are not clickable, so their state changes only through editCheckMale and
        // editCheckFemale, which keep both boxes and EDIT_GENDER in step.
        genderCheckMale = findViewById(R.id.genderCheckMale);genderCheckMale.setClickable(false);
        genderCheckFemale = findViewById(R.id.genderCheckFemale);genderCheckFemale.setClickable(false);
        editFinish = findViewById(R.id.editFinish);
    }

    //完成界面初始化，根據啟動此界面的操作進行界面初始化並顯示
    private void initiate() {
        // The finish button appears after a change to the text field.
        editEnter.setOnTextChangeListener(_s -> editFinish.setVisibility(View.VISIBLE));

        int _type = this.getIntent().getIntExtra("EDIT_TYPE", 0);
        switch (_type) {
            // The default branch covers type 0 and any unknown value, so a missing extra opens the
            // nickname form.
            default://用戶昵稱
                editTitle.setText(R.string.account_nick_edit);
                editEnter.setText(AccountInfo.getString("ACCOUNT_NAME", null));
                editEnter.setHint(R.string.account_nick_edit_enter);
                RESULT_CODE = AssetString.EDIT_NICK_NAME;
                ACTION_KEY = "nickname";
                break;
            case 1:
                editTitle.setText(R.string.account_email_edit);
                editEnter.setText(AccountInfo.getString("ACCOUNT_EMAIL", null));
                editEnter.setHint(R.string.account_email_edit_enter);
                RESULT_CODE = AssetString.EDIT_NICK_EMAIL;
                ACTION_KEY = "email";
                break;
            case 2:
                editTitle.setText(R.string.account_introduce_edit);
                editEnter.setText(AccountInfo.getString("ACCOUNT_INTRODUCE", null));
                editEnter.setHint(R.string.account_introduce_hint);
                RESULT_CODE = AssetString.EDIT_NICK_INTRODUCE;
                ACTION_KEY = "self_desc";
                break;
            case 3:
                editTitle.setText(R.string.account_gender_edit);
                editGenderCan.setVisibility(View.VISIBLE);
                // Only the stored int decides which box starts checked; 0 or any other value
                // leaves both unchecked.
                EDIT_GENDER = AccountInfo.getInt("ACCOUNT_GENDER", 0);
                if (EDIT_GENDER == 1) {
                    genderCheckMale.setChecked(true);
                } else if (EDIT_GENDER == 2) {
                    genderCheckFemale.setChecked(true);
                }
                RESULT_CODE = AssetString.EDIT_NICK_GENDER;
                ACTION_KEY = "gender";
                break;
        }
    }

    /**
     * Returns whatever the text field currently holds under EDIT_RESULT, whether or not it was
     * saved.
     */
    public void editClose(View _v) {
        Intent _intent = new Intent();
        _intent.putExtra("EDIT_RESULT", editEnter.getTextEnter());
        setResult(RESULT_CODE, _intent);
        this.finish();
    }

    public void editFinish(View _v) {
        if (manager == null)
            manager = new RequestManager(this, this);

        Map<String, Object> _params = SignUtil.getRequestParams();
        _params.put("action", "member/alterUserInfo");
        _params.put("token", getToken());
        // Gender sends the int and every other type sends the text. For example, picking female
        // gives gender=2, and an email edit gives email set to the typed text.
        _params.put(ACTION_KEY, ACTION_KEY.equals("gender") ? EDIT_GENDER : editEnter.getTextEnter());
        manager.addReqParams(_params);
        manager.request();
    }

    /*調整性別-male*/
    public void editCheckMale(View _v) {
        EDIT_GENDER = 1;
        genderCheckMale.setChecked(true);
        genderCheckFemale.setChecked(false);
        // The label is written into the text field so editClose returns it as EDIT_RESULT for the
        // account screen to display.
        editEnter.setText(R.string.account_gender_male);
    }

    /*調整性別-female*/
    public void editCheckFemale(View _v) {
        EDIT_GENDER = 2;
        genderCheckFemale.setChecked(true);
        genderCheckMale.setChecked(false);
        editEnter.setText(R.string.account_gender_female);
    }

    /* 網絡請求 */

    @Override
    public void onReqSuccess(final String _response) {
        //更新本地數據
        EventBus.getDefault().post("com.app.android.concentrated.transportation.ACTION_CLIENT_INFO_REFRESH");
        // After the refresh broadcast and toast, the finish button is hidden and the screen
        // closes, returning the saved text.
        MyToast.makeShort(getApplicationContext(), R.string.account_edit_success).show();
        editFinish.setVisibility(View.GONE);
        editClose(editFinish);
    }

    @Override
    public void onReqFailure(boolean _expire, String _errDesc) {
        // An expired session goes to the shared expiry handling; any other failure shows the
        // server's message and the screen stays open.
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

    /*關閉按鈕*/
    @Override
    public boolean onKeyDown(int _keyCode, KeyEvent _keyEvent) {
        if (_keyEvent.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == _keyCode) {
            // The back key returns through editClose too, so the caller gets the current text even
            // when it was not saved.
            editClose(editEnter);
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
