/*
 * Base activity that wraps each subclass layout in a shared frame holding a loading spinner and an
 * empty-content tip, and opens the AccountInfo and AppAssets preferences for subclasses.
 * setContentView builds the frame, inserts the subclass layout, then loads the preferences, so the
 * token, push-ID and login getters work only after it has run. It also offers a loading dialog,
 * warning dialogs that may close the page, and a session-expiry path that wipes AccountInfo and
 * opens the login screen. Touch dispatch hides the soft keyboard when a tap lands outside the
 * focused EditText and drops fast repeated taps.
 */
package com.app.android.concentrated.transportation.views.activities.basic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.views.activities.account.ActivityLogin;
import com.app.android.concentrated.transportation.views.widgets.MyToast;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupWarning;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.xutils.x;

public abstract class ActivityBase extends AppCompatActivity
{
    /*Intent*/
    public Intent intent = new Intent();
    /*获取账户信息*/
    public SharedPreferences AccountInfo;
    /*应用数据*/
    public SharedPreferences AppAssets;

    /*加载中*/
    public AlertDialog loading;

    /*根布局*/
    private FrameLayout basicRoot;
    /*加载中*/
    private ProgressBar basicLoading;
    /*无内容*/
    private LinearLayout basicEmpty;
    /*无内容*/
    private TextView basicEmptyText;

    @Override
    public void setContentView(int layoutResID)
    {
        // The window gets the shared activity_basic frame, not layoutResID; the subclass layout is
        // then inflated and added to basicContainer at index 0, first among its children, so any
        // later children of that FrameLayout draw over it. AccountInfo and AppAssets stay null
        // until this method has run.
        super.setContentView(getLayoutInflater().inflate(R.layout.activity_basic,null));

        basicRoot = findViewById(R.id.basicRoot);
        FrameLayout basicContainer = findViewById(R.id.basicContainer);
        basicEmpty = findViewById(R.id.basicEmpty);
        basicLoading = findViewById(R.id.basicLoading);
        basicEmptyText = findViewById(R.id.basicEmptyText);

        //将子类布局插入父类容器
        basicContainer.addView(LayoutInflater.from(ActivityBase.this).inflate(layoutResID, null),0);

        /*初始化账户信息变量*/
        onInitData();
    }

    /**
     * 初始化数据
     * */
    private void onInitData()
    {
        // Both stores are opened through the xUtils application context in private mode, and
        // FragmentBase opens the same names, so activities and fragments read the same data.
        AccountInfo = x.app().getSharedPreferences("AccountInfo", MODE_PRIVATE);
        AppAssets = x.app().getSharedPreferences("AppAssets", MODE_PRIVATE);
    }

    public void setFitsSystemWindows(boolean fitsSystemWindows)
    {
        basicRoot.setFitsSystemWindows(fitsSystemWindows);
    }

    /**
     * 显示 无内容 TIP
     * */
    public void onShowNone()
    {
        basicEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏 无内容 TIP
     * */
    public void onHideNone()
    {
        basicEmpty.setVisibility(View.GONE);
    }

    /**
     * 显示 无内容 TIP 并设置TIP内容
     * */
    public void onShowNone(String content)
    {
        basicEmptyText.setText(content);
        basicEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * 显示 无内容 TIP 并设置TIP内容
     * */
    public void onShowNone(int content)
    {
        basicEmptyText.setText(content);
        basicEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * 获取推送ID
     * */
    public String getJPushId()
    {
        // These getters return null, or false for the login flag, when the key is absent, for
        // example after clearAccountInfo has emptied the store.
        return AccountInfo.getString("ACCOUNT_J_PUSH_ID",null);
    }

    /**
     * 获取TOKEN
     * */
    public String getToken()
    {
        return AccountInfo.getString("account_token",null);
    }

    /**
     * 判断是否已经登陆
     * */
    public boolean hadLogin()
    {
        return AccountInfo.getBoolean("account_is_login",false);
    }

    /**
     * 显示加载 TIP
     * */
    public void onShowLoading()
    {
        basicLoading.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏加载 TIP
     * */
    public void onHideLoading()
    {
        basicLoading.setVisibility(View.GONE);
    }

    /**
     * 关闭当前 Activity
     * */
    public void onClickFinish(View view)
    {
        finish();
    }

    public void onShowToast(int content)
    {
        MyToast.makeShort(x.app(),content).show();
    }

    /**
     * 显示加载对话框
     * */
    public void showLoading(int res,boolean can_cancel)
    {
        // Each call builds a new dialog and overwrites the loading field, so hideLoading dismisses
        // only the most recent one.
        View view = LayoutInflater.from(this).inflate(R.layout.popup_loading,null);
        loading = new AlertDialog.Builder(this,R.style.DarkDialog).create();/*使用style样式*/
        loading.setCancelable(can_cancel);/*是否可以取消*/
        // The custom view is set after show(), so popup_loading replaces the content the dialog
        // builds when first shown; loadingText is then found in that window.
        loading.show();
        Objects.requireNonNull(loading.getWindow()).setContentView(view);/*设置显示的样式*/
        TextView textView = loading.getWindow().findViewById(R.id.loadingText);
        textView.setText(res);/*显示文本*/
    }

    /**
     * 隐藏加载对话框
     * */
    public void hideLoading()
    {
        if(loading != null)
        {
            loading.dismiss();
        }
    }

    public void infoExpired()
    {
        // Stored account data is wiped first, then a toast, a bus event carrying the update action
        // string, the token service start and the login screen; this activity is not finished
        // here, and a local Intent leaves the shared intent field untouched.
        clearAccountInfo();
        onShowToast(R.string.app_expired);
        EventBus.getDefault().post("com.app.android.concentrated.transportation.ACTION_CLIENT_INFO_UPDATE");
        AppUtils.startTokenService();
        Intent intent = new Intent();
        intent.setClass(this, ActivityLogin.class);
        startActivity(intent);
    }

    /**
     * 清除账户信息
     * */
    public void clearAccountInfo()
    {
        // clear plus apply removes every key, token and login flag included; apply updates memory
        // at once and writes to disk later, so hadLogin returns false right after.
        SharedPreferences.Editor editor = AccountInfo.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * 设置状态栏字体颜色
     * */
    public void onFitStatusText(boolean is_light)
    {
        // Layout-fullscreen is always set and the light-status flag only for is_light;
        // setSystemUiVisibility replaces the whole set, so passing false removes a light status
        // bar set earlier.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if(is_light)
        {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * 顯示警示窗
     * */
    public void showWarming(String res)
    {
        if(!isFinishing())
        {
            PopupWarning warning = new PopupWarning(this,R.style.DarkDialog);
            warning.setContent(res);
            warning.show();
        }
    }

    /**
     * 顯示警示窗
     * */
    public void showWarming(int res)
    {
        if(!isFinishing())
        {
            PopupWarning warning = new PopupWarning(this,R.style.DarkDialog);
            warning.setContent(res);
            warning.show();
        }
    }

    /**
     * 顯示警示窗
     * 同時關閉當前頁面
     * */
    public void showFinish(String res)
    {
        if(!isFinishing())
        {
            PopupWarning warning = new PopupWarning(this,R.style.DarkDialog);
            warning.setContent(res);
            // The page closes only when the user confirms the warning, through the finish method
            // reference.
            warning.setOnWarningConfirmListener(this::finish);
            warning.show();
        }
    }

    /**
     * 顯示警示窗
     * 同時關閉當前頁面
     * */
    public void showFinish(int res)
    {
        if(!isFinishing())
        {
            PopupWarning warning = new PopupWarning(this,R.style.DarkDialog);
            warning.setContent(res);
            warning.setOnWarningConfirmListener(this::finish);
            warning.show();
        }
    }

    @Override
    public void finish() //关闭时隐藏软键盘
    {
        // The focused view is read after super.finish(); its window token is what closes the
        // keyboard, and with no focused view nothing is hidden.
        super.finish();
        View view = getCurrentFocus();
        if (view != null && view.getWindowToken() != null)
        {
            hideKeyboard(view.getWindowToken());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            // 获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev))
            {
                hideKeyboard(v.getWindowToken());
            }
            // When AppUtils.isFastDoubleClick() reports true, returning true consumes the down
            // event so no view receives the tap, though the keyboard may already have been hidden
            // above.
            if(AppUtils.isFastDoubleClick())
            {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isShouldHideKeyboard(View v, MotionEvent event)
    {
        if (v != null && v instanceof EditText)
        {
            // Bounds come from the field's window position and size, with strict comparisons, so a
            // tap exactly on an edge counts as outside. Example: a field at (40, 100) sized 200 by
            // 50 spans x 40–240 and y 100–150, so a tap at (250, 120) returns true.
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            int left = location[0], top = location[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    private void hideKeyboard(IBinder token)
    {
        if (token != null)
        {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public Resources getResources()
    {
        // setToDefaults gives a font scale of 1, and every lookup through this override pushes it
        // into the resources, so sp-sized text ignores the system font-size setting.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics());
        return res;
    }
}
