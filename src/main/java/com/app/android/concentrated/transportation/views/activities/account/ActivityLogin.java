/*
 * Runs the sign-in screen. On creation it fills the account box from accounts saved in
 * LoginAccountSQLite, pairs each account name with the password text kept under that name in
 * AppAssets, and lays the window out under a transparent status bar. The login handler checks the
 * account, the password and the agreement box, then sends one login request through a lazily
 * created RequestManager. On success it records the account, marks AccountInfo as logged in and
 * starts the token service. After a half-second delay it posts three refresh events over EventBus
 * and closes. Other handlers open sign-up, password reset, and the protocol or policy pages in
 * ActivityWebView.
 */
package com.app.android.concentrated.transportation.views.activities.account;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.AssetString;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.models.utils.sqlite.account.LoginAccountSQLite;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.ActivityWebView;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyToast;
import com.app.android.concentrated.transportation.views.widgets.edittext.MyEditText;
import com.bumptech.glide.Glide;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 登陆界面
 */
public class ActivityLogin extends ActivityBase implements NetworkRequestCallBack {

    private RequestManager manager;
    /**
     * Created in setAutoComplete; onReqSuccess stores the account only when this is non-null.
     */
    private LoginAccountSQLite accountSQLite;

    private ImageView signInBack;
    private ImageView signInLogo;
    private AppCompatAutoCompleteTextView signInAccount;
    private MyEditText signInPassword;
    /**
     * Agreement box; login is refused while it is unchecked.
     */
    private CheckBox signInCheckBox;

    private void bindView() {
        signInBack = findViewById(R.id.signInBack);
        signInLogo = findViewById(R.id.signInLogo);
        signInAccount = findViewById(R.id.signInAccount);
        signInPassword = findViewById(R.id.signInPassword);
        signInCheckBox = findViewById(R.id.signInCheckBox);
        // Glide loads both images from drawable resources into the header views.
        Glide.with(getApplicationContext()).load(R.drawable.drawable_sign_in_background).into(signInBack);
        Glide.with(getApplicationContext()).load(R.drawable.icon_sign_in_logo).into(signInLogo);
        // Direct taps and focus are turned off, so the box changes only through signInCheck, which
        // flips its state.
        signInCheckBox.setClickable(false);
        signInCheckBox.setFocusable(false);
        setAutoComplete();
    }

    private void setAutoComplete() {
        if (accountSQLite == null) {
            accountSQLite = new LoginAccountSQLite(getApplicationContext());
        }

        // Queried with an empty filter: the first entry returned fills the account box, and the
        // whole list feeds the dropdown.
        List<String> userList = accountSQLite.queryData("");

        // With no saved accounts, both boxes stay empty.
        if (userList.size() > 0) {
            signInAccount.setText(userList.get(0));
            // The password is looked up with the account name as the key, the same key
            // onReqSuccess writes, and is null when nothing was stored.
            signInPassword.setText(AppAssets.getString(signInAccount.getText().toString(), null));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, userList);
        signInAccount.setAdapter(adapter);
        // Picking a suggestion fills in its stored password and then closes the keyboard.
        signInAccount.setOnItemClickListener((parent, view, position, id) -> {
            signInPassword.setText(AppAssets.getString(signInAccount.getText().toString(), null));
            hideKeyBoard();
        });
        signInAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the account box completely also clears the password; partial edits
                // leave it as it is.
                if (s.length() == 0) {
                    signInPassword.setText(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void hideKeyBoard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard using the window token of whichever view has focus at that moment.
        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ExitApp.getInstance().addActivity(this);
        bindView();
        initiate();
    }

    private void initiate() {
        // Clears the translucent bar flags and asks the system to draw bar backgrounds, so the
        // transparent status-bar colour takes effect and the content extends beneath it.
        setFitsSystemWindows(false);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // setSystemUiVisibility replaces flags rather than adding to them, so after this call only
        // LAYOUT_STABLE and LAYOUT_FULLSCREEN remain, and the hide-navigation flag set above no
        // longer applies.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * view listener
     */
    public void signInCheck(View view) {
        signInCheckBox.setChecked(!signInCheckBox.isChecked());
    }

    public void signInSignUp(View view) {
        // intent is a field reused by each navigation handler; setClass changes only the target
        // activity.
        intent.setClass(this, ActivitySignUp.class);
        startActivity(intent);
    }

    public void signInForget(View view) {
        intent.setClass(this, ActivityForget.class);
        startActivity(intent);
    }

    public void signInProtocol(View view) {
        intent.setClass(this, ActivityWebView.class);
        // Both pages receive a title string and an AssetString address under the keys
        // PROTOCOL_TITLE and PROTOCOL_URL.
        intent.putExtra("PROTOCOL_TITLE", getResources().getString(R.string.login_protocol));
        intent.putExtra("PROTOCOL_URL", AssetString.PROTOCOL);
        startActivity(intent);
    }

    public void signInPolicy(View view) {
        intent.setClass(this, ActivityWebView.class);
        intent.putExtra("PROTOCOL_TITLE", getResources().getString(R.string.login_policy));
        intent.putExtra("PROTOCOL_URL", AssetString.POLICY);
        startActivity(intent);
    }

    /**
     * 登陆
     */
    public void signInLogin(View view) {
        // The account is read from the auto-complete text and the password from MyEditText; the
        // checks run account, then password, then agreement, and stop at the first failure.
        if (TextUtils.isEmpty(signInAccount.getText().toString())) {
            MyToast.makeLong(getApplicationContext(), R.string.login_account_enter).show();
        } else if (TextUtils.isEmpty(signInPassword.getTextEnter())) {
            MyToast.makeLong(getApplicationContext(), R.string.sign_in_password_enter).show();
        } else if (!signInCheckBox.isChecked()) {
            MyToast.makeLong(getApplicationContext(), R.string.sign_in_check).show();
        } else {
            signIn();
        }
    }

    private void signIn() {
        if (manager == null) {
            manager = new RequestManager(this, this);
        }
        Map<String, Object> map = SignUtil.getRequestParams();
        map.put("action", "account/loginWithUsernamePassword");
        map.put("token", getToken());
        map.put("username", signInAccount.getText().toString());
        // The password is sent through AppUtils.Encrypt. The device value joins the model and the
        // OS release with a comma, and version is the app's version name.
        map.put("password", AppUtils.Encrypt(signInPassword.getTextEnter()));
        map.put("device", Build.MODEL + "," + Build.VERSION.RELEASE);
        map.put("version", AppUtils.getVerName(getApplicationContext()));
        showLoading(R.string.sign_in_ing, true);
        manager.addReqParams(map);
        manager.request();
    }

    @Override
    public void onReqSuccess(String response) {
        // Adds the account to the saved list only on its first successful login, so the dropdown
        // gets no duplicate entries.
        if (accountSQLite != null && !accountSQLite.hasData(signInAccount.getText().toString())) {
            accountSQLite.insertData(signInAccount.getText().toString());
        }
        AccountInfo.edit().putBoolean("account_is_login", true).apply();
        // Stores the typed password under the account name, which setAutoComplete reads back the
        // next time the screen opens.
        AppAssets.edit().putString(signInAccount.getText().toString(), signInPassword.getTextEnter()).apply();
        AppUtils.startTokenService();
        Toast.makeText(getApplicationContext(), R.string.sign_in_success, Toast.LENGTH_SHORT).show();
        // After 500 ms the loading view is hidden, three refresh events are posted as plain
        // strings for EventBus subscribers, and the screen closes.
        signInAccount.postDelayed(() -> {
            hideLoading();
            EventBus.getDefault().post("com.app.android.concentrated.transportation.ACTION_CLIENT_INFO_REFRESH");
            EventBus.getDefault().post("com.app.android.concentrated.transportation.ACTION_ORDER_LIST_REFRESH");
            EventBus.getDefault().post("com.app.android.concentrated.transportation.ACTION_HOME_NO_READ_MESSAGE_RECEIVE");
            finish();
        }, 500);
    }

    @Override
    public void onReqFailure(boolean isExpired, String errDesc) {
        // Failure shows the server's description; isExpired is not used here.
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
        // Releases the request manager; this screen has no countdown to cancel.
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        ExitApp.getInstance().remove(this);
    }
}
