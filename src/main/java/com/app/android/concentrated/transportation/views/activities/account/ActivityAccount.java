/*
 * Shows the signed-in user's profile (avatar, nickname, email, gender, introduction) from the
 * stored account values and opens a separate editor screen for each field. Each editor is started
 * for a result with its own request code, and onActivityResult uses that code to put the returned
 * text into the matching view. Logout asks for confirmation, sends one signed request through a
 * lazily created RequestManager, and on success clears local account data, broadcasts an update
 * event, requests a new token and closes.
 */
package com.app.android.concentrated.transportation.views.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.AssetString;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.models.utils.sqlite.SQLiteUtils;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyCircleImageView;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPrompt;
import com.bumptech.glide.Glide;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ActivityAccount extends ActivityBase implements NetworkRequestCallBack {

    private MyCircleImageView accountAvatar;
    private TextView accountNick, accountEmail, accountGender, accountIntroduce;
    private PopupPrompt prompt;
    /**
     * Created on the first logout and reused after that; this activity is both its context and its
     * callback, and onDestroy destroys it.
     */
    private RequestManager manager;//網絡請求

    /*系統方法*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        ExitApp.getInstance().addActivity(this);
        AppUtils.setColor(this);//修改狀態欄顏色
        onFitStatusText(true);
        bindView();
        // bindView must run before initiate, because initiate writes into the views that bindView
        // looks up.
        initiate();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs every time the screen returns to the front, so an avatar changed elsewhere appears
        // here. A null or invalid stored URL falls back to the bundled default image.
        String _avatarUrl = AccountInfo.getString("ACCOUNT_AVATAR", null);
        if (AppUtils.isValidStr(_avatarUrl)) {
            Glide.with(getApplicationContext())
                    .load(_avatarUrl)
                    .into(accountAvatar);
        } else {
            Glide.with(getApplicationContext())
                    .load(R.drawable.icon_default_avatar)
                    .into(accountAvatar);
        }
    }

    private void bindView() {
        accountAvatar = findViewById(R.id.accountAvatar);
        accountNick = findViewById(R.id.accountNick);
        accountEmail = findViewById(R.id.accountEmail);
        accountGender = findViewById(R.id.accountGender);
        accountIntroduce = findViewById(R.id.accountIntroduce);
    }

    //初始化設置
    private void initiate() {
        accountNick.setText(AccountInfo.getString("ACCOUNT_NAME", null));
        accountEmail.setText(AccountInfo.getString("ACCOUNT_EMAIL", null));
        // Gender is stored as an int: 1 shows the male label, 2 the female label, and any other
        // value, including the default 0 when nothing is stored, shows account_gender_keep.
        int _gender = AccountInfo.getInt("ACCOUNT_GENDER", 0);
        accountGender.setText(_gender == 1 ? R.string.account_gender_male : (_gender == 2 ? R.string.account_gender_female : R.string.account_gender_keep));
        accountIntroduce.setText(AccountInfo.getString("ACCOUNT_INTRODUCE", null));
    }

    /* 用戶主體信息資料數據處理 */

    /*4、頭像更換*/
    public void accountAvatar(View _v) {
        Intent _avatarIntent = new Intent();
        _avatarIntent.setClass(this, ActivityAvatar.class);
        // Each editor is launched with a distinct request code, which is what onActivityResult
        // switches on to choose the field to update.
        this.startActivityForResult(_avatarIntent, AssetString.EDIT_NICK_AVATAR);
    }

    /*7、電子郵箱*/
    public void accountEmail(View _v) {
        Intent _emailIntent = new Intent();
        _emailIntent.setClass(this, ActivityEdit.class);
        // EDIT_TYPE selects the form in ActivityEdit: 0 nickname, 1 email, 2 introduction, 3
        // gender.
        _emailIntent.putExtra("EDIT_TYPE", 1);
        this.startActivityForResult(_emailIntent, AssetString.EDIT_NICK_EMAIL);
    }

    /*8、修改賬號*/
    public void accountNick(View _v) {
        Intent _nickIntent = new Intent();
        _nickIntent.setClass(this, ActivityEdit.class);
        _nickIntent.putExtra("EDIT_TYPE", 0);
        this.startActivityForResult(_nickIntent, AssetString.EDIT_NICK_NAME);
    }

    /*9、個人簡介*/
    public void accountIntroduce(View _v) {
        Intent _introduceIntent = new Intent();
        _introduceIntent.setClass(this, ActivityEdit.class);
        _introduceIntent.putExtra("EDIT_TYPE", 2);
        this.startActivityForResult(_introduceIntent, AssetString.EDIT_NICK_INTRODUCE);
    }

    /*10、性別（男 = 1，女 = 2）*/
    public void accountGender(View _v) {
        Intent _genderIntent = new Intent();
        _genderIntent.setClass(this, ActivityEdit.class);
        _genderIntent.putExtra("EDIT_TYPE", 3);
        this.startActivityForResult(_genderIntent, AssetString.EDIT_NICK_GENDER);
    }

    /*13、退出登陸*/
    public void accountExit(View _v) {
        // The prompt is built on the first tap and reused on later taps. Its listener continues to
        // the logout request only when the user confirms.
        if (prompt == null) {
            prompt = new PopupPrompt(this, R.style.DarkDialog);
            prompt.setContent("是否退出當前賬號？");
            prompt.setOnPromptClickListener(_confirm -> {
                if (_confirm) {
                    exitAccount();
                }
            });
        }
        prompt.show();
    }

    @Override
    protected void onActivityResult(int _requestCode, int _resultCode, Intent _intent) {
        super.onActivityResult(_requestCode, _resultCode, _intent);
        // Routing is by request code, not result code. A null intent leaves every field unchanged.
        switch (_requestCode) {
            case AssetString.EDIT_NICK_AVATAR://頭像變更
                if (_intent != null) {
                    // The avatar is reloaded from the stored URL rather than from the intent, so
                    // the intent only signals that the avatar screen returned.
                    String _imageUrl = AccountInfo.getString("ACCOUNT_AVATAR", null);
                    Glide.with(getApplicationContext())
                            .load(_imageUrl)
                            .into(accountAvatar);
                }
                break;
            case AssetString.EDIT_NICK_NAME://用戶昵稱
                if (_intent != null)
                    accountNick.setText(_intent.getStringExtra("EDIT_RESULT"));
                break;
            case AssetString.EDIT_NICK_EMAIL://用戶郵箱
                if (_intent != null)
                    accountEmail.setText(_intent.getStringExtra("EDIT_RESULT"));
                break;
            case AssetString.EDIT_NICK_GENDER://用戶性別
                if (_intent != null)
                    accountGender.setText(_intent.getStringExtra("EDIT_RESULT"));
                break;
            case AssetString.EDIT_NICK_INTRODUCE://個人簡介
                if (_intent != null)
                    accountIntroduce.setText(_intent.getStringExtra("EDIT_RESULT"));
                break;
            default:
                break;
        }
    }

    /* 賬號基本功能，數據請求 */

    private void exitAccount() {
        // SignUtil supplies the signed base parameters, and the action and current token are added
        // on top before the request is queued.
        Map<String, Object> _params = SignUtil.getRequestParams();
        _params.put("action", "account/logout");
        _params.put("token", getToken());

        if (manager == null)
            manager = new RequestManager(this, this);

        // The loading dialog opened here is closed in onReqFinish, whether the request succeeds or
        // fails.
        showLoading(R.string.exit_account_ing, false);
        manager.addReqParams(_params);
        manager.request();
    }

    /* 網絡請求 */

    @Override
    public void onReqSuccess(String _response) {
        // Clean-up runs in this order: stored account fields, the SQLite cache, then a broadcast
        // so other screens refresh. After that a fresh token is requested and the screen closes.
        clearAccountInfo();//清理賬號信息
        new SQLiteUtils(getApplicationContext()).deleteData();//清理所有的賬號個人信息緩存，因為是退出登陸
        EventBus.getDefault().post("com.app.android.concentrated.transportation.ACTION_CLIENT_INFO_UPDATE");//通知賬號信息更新
        onShowToast(R.string.exit_account_success);

        AppUtils.startTokenService();//重新獲取用戶token

        this.finish();
    }

    @Override
    public void onReqFailure(boolean _expire, String _errDesc) {
        // An expired session goes to the shared expiry handling; any other failure shows the
        // server's error text.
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
        // The back key only closes this screen, with no result set.
        if (_keyEvent.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == _keyCode) {
            this.finish();
            return true;
        }
        return super.onKeyDown(_keyCode, _keyEvent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager is released here, matching its lazy creation, and the activity is removed
        // from the ExitApp list it joined in onCreate.
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        ExitApp.getInstance().remove(this);
    }

}
