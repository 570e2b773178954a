/*
 * Base fragment that inflates the same activity_basic frame as the activities, keeps its spinner,
 * empty tip and content container, and opens the AccountInfo and AppAssets preferences.
 * onCreateView finds the views and then calls onSetContentView, so a subclass builds its content
 * in an override and passes it to setContent. The remaining methods read login state and an unread
 * count from the preferences, show warnings and toasts, and send the user to the login screen when
 * the session has expired or no one is logged in.
 */
package com.app.android.concentrated.transportation.views.activities.basic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.views.activities.account.ActivityLogin;
import com.app.android.concentrated.transportation.views.widgets.MyToast;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupWarning;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.util.DensityUtil;
import org.xutils.x;

public class FragmentBase extends Fragment
{
    public Intent intent = new Intent();

    /*获取账户信息*/
    public SharedPreferences AccountInfo;
    /*应用数据*/
    public SharedPreferences AppAssets;

    /*加载中*/
    private AlertDialog loading;

    /*可承载内容的容器*/
    private FrameLayout basicContainer;
    /*加载中*/
    private ProgressBar basicLoading;
    /*无内容*/
    private LinearLayout basicEmpty;
    /*无内容*/
    private TextView basicEmptyText;

    /*可选： 圆角配置*/
    public RequestOptions roundOption;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false, so the frame is returned for the fragment manager to attach
        // rather than added to container here.
        View view = inflater.inflate(R.layout.activity_basic,container,false);

        basicContainer = view.findViewById(R.id.basicContainer);
        basicEmpty = view.findViewById(R.id.basicEmpty);
        basicLoading = view.findViewById(R.id.basicLoading);
        basicEmptyText = view.findViewById(R.id.basicEmptyText);
        // Runs after the views are found, so an override can call setContent; an override that
        // skips super leaves AccountInfo and AppAssets null, and the getters below then throw
        // NullPointerException.
        onSetContentView();

        return view;
    }

    protected void onSetContentView()
    {
        /*初始化账户信息变量*/
        AccountInfo = x.app().getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
        AppAssets = x.app().getSharedPreferences("AppAssets", Context.MODE_PRIVATE);
    }

    /**
     * 初始化圆角配置
     *
     * 可选
     *
     * 尺寸：10dp
     * */
    public void initRoundOption()
    {
        if(roundOption == null)
        {
            // Built once and reused; 10 dp goes through DensityUtil to pixels, so at a density of
            // 3 the corner radius is 30 px.
            roundOption = RequestOptions.bitmapTransform(new RoundedCorners(DensityUtil.dip2px(10)));
        }
    }

    public void setContent(View view)
    {
        // basicContainer is set only in onCreateView, so this must run after it; index 0 puts the
        // view first in the container.
        basicContainer.addView(view,0);
    }

    /**
     * 显示 无内容 TIP
     * */
    public void onShowNone()
    {
        basicEmpty.setVisibility(View.VISIBLE);
    }

    public int getNoRead()
    {
        // Returns 0 when NO_READ_SUM was never stored.
        return AppAssets.getInt("NO_READ_SUM",0);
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
     * 获取TOKEN
     * */
    public String getToken()
    {
        return AccountInfo.getString("account_token",null);
    }

    /**
     * 获取推送ID
     * */
    public String getJPushId()
    {
        return AccountInfo.getString("ACCOUNT_J_PUSH_ID",null);
    }

    /**
     * 判断是否已经登陆
     * */
    public boolean hadLogin()
    {
        return AccountInfo.getBoolean("account_is_login",false);
    }

    /**
     * 隐藏 无内容 TIP
     * */
    public void onHideNone()
    {
        basicEmpty.setVisibility(View.GONE);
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

    public void onShowToast(int content)
    {
        MyToast.makeShort(x.app(),content).show();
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

    /**
     * 顯示警示窗
     * */
    public void showWarming(String res)
    {
        // getActivity() is null once the fragment is detached, and the dialog is skipped then.
        if(getActivity() != null)
        {
            PopupWarning warning = new PopupWarning(getActivity(),R.style.DarkDialog);
            warning.setContent(res);
            warning.setTitle(R.string.app_warm);
            warning.show();
        }
    }

    public void infoExpired()
    {
        clearAccountInfo();
        Toast.makeText(x.app(),R.string.app_expired,Toast.LENGTH_SHORT).show();
        EventBus.getDefault().post("com.app.android.concentrated.transportation.ACTION_CLIENT_INFO_UPDATE");
        AppUtils.startTokenService();
        Intent intent = new Intent(getActivity(), ActivityLogin.class);
        // Unlike the activity version, the login screen receives isExpired set to true.
        intent.putExtra("isExpired",true);
        startActivity(intent);
    }

    public void mineIntent(Class<?> activityClass) {
        // The shared intent field is reused; without a login a toast is shown and the target is
        // swapped for the login screen, so activityClass is not opened.
        if (hadLogin()) {
            intent.setClass(getActivity(), activityClass);
        } else {
            Toast.makeText(x.app(), R.string.app_no_login, Toast.LENGTH_SHORT).show();
            intent.setClass(getActivity(), ActivityLogin.class);
        }
        startActivity(intent);
    }

    /**
     * 清除账户信息
     * */
    public void clearAccountInfo()
    {
        SharedPreferences.Editor editor = AccountInfo.edit();
        editor.clear();
        editor.apply();
    }
}
