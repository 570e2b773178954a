/*
 * Hosts the main screen, where a bottom navigation switches among three fragments (home, mall,
 * mine) that share one container. Each fragment is created on first use and afterwards hidden and
 * shown. String actions posted on EventBus drive tab changes and account refreshes. When logged
 * in, the activity fetches account info through a RequestManager; on success it writes the fields
 * into the AccountInfo preferences and posts an info-update action. The window is drawn edge to
 * edge with a transparent status bar, mainFitter takes the system-window insets, and back must be
 * pressed twice within two seconds to exit.
 */
package com.app.android.concentrated.transportation.views.activities;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.PermissionUtils;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.fragments.MainHome;
import com.app.android.concentrated.transportation.views.fragments.MainMall;
import com.app.android.concentrated.transportation.views.fragments.MainMine;
import com.app.android.concentrated.transportation.views.widgets.navigation.MyNavigationLayout;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends ActivityBase implements NetworkRequestCallBack {
    private MyNavigationLayout mainNavigation;
    private RelativeLayout mainFitter;
    private MainHome mainHome;
    private MainMine mainMine;
    private MainMall mainMall;
    /**
     * Starts at 0, so the first switchIndex(0) hides nothing because index equals currentIndex.
     */
    private int currentIndex;
    private RequestManager manager;
    /**
     * Time of the last back press that showed the exit hint; 0 means none yet, so the first press
     * always shows the hint.
     */
    private long touchTime = 0;

    private void bindView() {
        mainNavigation = findViewById(R.id.mainNavigation);
        mainFitter = findViewById(R.id.mainFitter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fitFullScreen();
        setContentView(R.layout.activity_main);
        bindView();
        initiate();
    }

    private void fitFullScreen() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // This flag is required for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    private void initiate() {
        // Paired with unregister in onDestroy; otherwise the default bus would keep referencing
        // this activity.
        EventBus.getDefault().register(this);
        // Window fitting is turned off for the base screen and turned on only for mainFitter, so
        // only that container receives inset padding.
        setFitsSystemWindows(false);
        mainFitter.setFitsSystemWindows(true);

        fitFullScreen();
        onFitStatusText(true);

        mainNavigation.setOnNavigationItemSelectListener(ActivityMain.this::switchIndex);
        mainNavigation.setSelection(0);

        if (hadLogin()) {
            getAccountInfo();
        }

        PermissionUtils.checkSDCardPermission(getApplicationContext());
    }

    /**
     * Index 0 is home, 1 is mall and 2 is mine. A fragment is added to R.id.mainContainer on its
     * first visit, and later visits show the existing instance so its state is kept. Any other
     * index only hides fragments and still becomes currentIndex.
     */
    private void switchIndex(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // resetView hides every existing fragment including the target; the show call later in the
        // same transaction makes the target visible again.
        resetView(transaction, index);
        switch (index) {
            case 0:
                if (mainHome == null) {
                    mainHome = new MainHome();
                    transaction.add(R.id.mainContainer, mainHome);
                } else {
                    transaction.show(mainHome);
                }
                break;
            case 1:
                if (mainMall == null) {
                    mainMall = new MainMall();
                    transaction.add(R.id.mainContainer, mainMall);
                } else {
                    transaction.show(mainMall);
                }
                break;
            case 2:
                if (mainMine == null) {
                    mainMine = new MainMine();
                    transaction.add(R.id.mainContainer, mainMine);
                } else {
                    transaction.show(mainMine);
                }
                break;
            default:
                break;
        }
        currentIndex = index;
        // Allowing state loss lets the switch commit even after the activity state has been saved.
        transaction.commitAllowingStateLoss();
    }

    private void resetView(FragmentTransaction transaction, int index) {
        // All three checks compare the same two indices, so reselecting the current tab (for
        // example 1 while on 1) hides nothing and only calls show on the mall.
        if (mainHome != null && currentIndex != index) {
            transaction.hide(mainHome);
        }
        if (mainMine != null && currentIndex != index) {
            transaction.hide(mainMine);
        }
        if (mainMall != null && currentIndex != index) {
            transaction.hide(mainMall);
        }
    }

    @Subscribe
    public void mineEventController(String action) {
        switch (action) {
            case "com.app.android.concentrated.transportation.ACTION_CLIENT_INFO_UPDATE":
                // onReqSuccess also posts this action, so every successful fetch returns here;
                // mainFitter's tag is cleared only when the user is no longer logged in.
                if (!hadLogin()) {
                    mainFitter.setTag(null);
                }
                break;
            case "com.app.android.concentrated.transportation.ACTION_CLIENT_INFO_REFRESH":
                getAccountInfo();
                break;
            case "ACTION_MAIN_HOME":
                mainNavigation.setSelection(0);
                break;
            case "ACTION_MAIN_MALL":
                mainNavigation.setSelection(1);
                break;
            case "ACTION_MAIN_MINE":
                mainNavigation.setSelection(2);
                break;
            default:
                break;
        }
    }

    /**
     * The manager is created once with this activity as its callback; each call adds a fresh
     * parameter map carrying the action and the current token, then sends it.
     */
    private void getAccountInfo() {
        if (null == manager) {
            manager = new RequestManager(this, ActivityMain.this);
        }
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "member/getUserInfo");
        params.put("token", getToken());
        manager.addReqParams(params);
        manager.request();
    }

    @Override
    public void onReqSuccess(String response) {
        try {
            JSONObject object = new JSONObject(response);
            SharedPreferences.Editor editor = AccountInfo.edit();
            // getString and getInt throw JSONException on a missing key. Because apply comes after
            // all the reads, a bad response stores nothing and posts no update.
            editor.putString("ACCOUNT_CODE", object.getString("code"));
            editor.putString("ACCOUNT_NAME", object.getString("username"));
            editor.putString("ACCOUNT_AVATAR", object.getString("userface"));
            editor.putString("ACCOUNT_POINT", object.getString("points"));
            editor.putString("ACCOUNT_EMAIL", object.getString("email"));
            editor.putInt("ACCOUNT_GENDER", object.getInt("gender"));
            editor.putString("ACCOUNT_COUPON_NUMBER", object.getString("coupon_number"));
            editor.putString("ACCOUNT_INTRODUCE", object.getString("self_desc"));
            editor.apply();
            EventBus.getDefault().post("com.app.android.concentrated.transportation.ACTION_CLIENT_INFO_UPDATE");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReqFailure(boolean isExpired, String errDesc) {
        if (isExpired) {
            infoExpired();
        } else {
            showWarming(errDesc);
        }
    }

    @Override
    public void onReqFinish() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pressed twice within two seconds exits the app
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            long currentTime = System.currentTimeMillis();
            // For example, a first press at 10000 ms shows the hint and stores the time; a press
            // at 11500 exits through ExitApp, while one at 12000 shows the hint again.
            if ((currentTime - touchTime) >= 2000) {
                onShowToast(R.string.app_double_click_exit);
                touchTime = currentTime;
            } else {
                ExitApp.getInstance().exit();
            }
            // Back is consumed either way, so the default finish never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager holds this activity as its callback, so it is destroyed and dropped here.
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        EventBus.getDefault().unregister(this);
        ExitApp.getInstance().remove(this);
    }
}
