/*
 * Shows the account tab: avatar, blurred mask, nickname, member code, point and coupon counts,
 * plus rows that open account-related screens. setClientInfo fills the header from stored account
 * values, or from placeholders when nobody is logged in. It runs once at start and again whenever
 * the ACTION_CLIENT_INFO_UPDATE string arrives on the EventBus. Pull-to-refresh only posts the
 * ACTION_CLIENT_INFO_REFRESH string and ends the spinner, so the header changes only when an
 * update event comes back.
 */
package com.app.android.concentrated.transportation.views.fragments;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.views.activities.ActivityAbout;
import com.app.android.concentrated.transportation.views.activities.account.ActivityAccount;
import com.app.android.concentrated.transportation.views.activities.account.ActivityAlter;
import com.app.android.concentrated.transportation.views.activities.account.ActivityAvatar;
import com.app.android.concentrated.transportation.views.activities.account.ActivityLogin;
import com.app.android.concentrated.transportation.views.activities.address.ActivityAddress;
import com.app.android.concentrated.transportation.views.activities.basic.FragmentBase;
import com.app.android.concentrated.transportation.views.activities.party.ActivityCoupon;
import com.app.android.concentrated.transportation.views.activities.party.ActivityInvite;
import com.app.android.concentrated.transportation.views.activities.party.ActivityPoint;
import com.app.android.concentrated.transportation.views.widgets.MyCircleImageView;
import com.app.android.concentrated.transportation.views.widgets.MyCommonRefreshLayout;
import com.app.android.concentrated.transportation.views.widgets.MyFakeBoldTextView;
import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.xutils.common.util.DensityUtil;
import org.xutils.x;

public class MainMine extends FragmentBase {

    private MyCommonRefreshLayout mineRefresh;
    private ImageView mineMask;
    private MyCircleImageView mineAvatar;
    private MyFakeBoldTextView mineNick;
    private TextView mineCode;
    private TextView mineCoupon;
    private TextView mineIntegral;

    @Override
    protected void onSetContentView() {
        super.onSetContentView();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.main_mine, null);
        bindView(view);
        initiate();
        setContent(view);
    }

    private void bindView(View v) {
        mineRefresh = v.findViewById(R.id.mineRefresh);
        mineMask = v.findViewById(R.id.mineMask);
        mineAvatar = v.findViewById(R.id.mineAvatar);
        mineNick = v.findViewById(R.id.mineNick);
        mineCode = v.findViewById(R.id.mineCode);
        mineCoupon = v.findViewById(R.id.mineCoupon);
        mineIntegral = v.findViewById(R.id.mineIntegral);
        // Several view pairs share one action: both the tip and the value of points or coupons,
        // and both account views, open the same screen.
        mineAvatar.setOnClickListener(view -> mineIntent(ActivityAvatar.class));
        v.findViewById(R.id.mineInfo).setOnClickListener(view -> mineInfo());
        v.findViewById(R.id.mineAccount).setOnClickListener(view -> mineAccount());
        v.findViewById(R.id.mineAccountClick).setOnClickListener(view -> mineAccount());
        v.findViewById(R.id.mineAlter).setOnClickListener(view -> mineAlter());
        v.findViewById(R.id.mineAddress).setOnClickListener(view -> mineAddress());
        v.findViewById(R.id.mineInvite).setOnClickListener(view -> mineInvite());
        v.findViewById(R.id.mineCustomerService).setOnClickListener(view -> mineCustomerService());
        v.findViewById(R.id.mineIntegralTip).setOnClickListener(view -> minePoint());
        v.findViewById(R.id.mineIntegral).setOnClickListener(view -> minePoint());
        v.findViewById(R.id.mineCouponTip).setOnClickListener(view -> mineCoupon());
        v.findViewById(R.id.mineCoupon).setOnClickListener(view -> mineCoupon());
        v.findViewById(R.id.mineAbout).setOnClickListener(view -> mineAbout());
        // The mask spans the screen width and 7/24 of its height, divided first: 1920 / 24 = 80,
        // then 80 * 7 = 560 px.
        mineMask.setLayoutParams(new ConstraintLayout.LayoutParams(DensityUtil.getScreenWidth(), DensityUtil.getScreenHeight() / 24 * 7));
    }

    private void initiate() {
        mineRefresh.setOnRefreshListener(layout -> {
            // The spinner ends at once; the fields are repainted only if an update event is posted
            // later.
            EventBus.getDefault().post("com.app.android.concentrated.transportation.ACTION_CLIENT_INFO_REFRESH");
            mineRefresh.finishRefresh();
        });
        // Paired with unregister in onDestroy, so the bus stops delivering to this fragment once
        // it is destroyed.
        EventBus.getDefault().register(this);
        setClientInfo();
    }

    private void mineAccount() {
        mineIntent(ActivityAccount.class);
    }

    /**
     * Does nothing when logged in; otherwise shows a toast and opens the login screen.
     */
    private void mineInfo() {
        if (!hadLogin()) {
            Toast.makeText(x.app(), R.string.app_no_login, Toast.LENGTH_SHORT).show();
            intent.setClass(getActivity(), ActivityLogin.class);
            startActivity(intent);
        }
    }

    private void mineAlter() {
        mineIntent(ActivityAlter.class);
    }

    private void mineAddress() {
        mineIntent(ActivityAddress.class);
    }

    private void minePoint() {
        mineIntent(ActivityPoint.class);
    }

    private void mineCoupon() {
        mineIntent(ActivityCoupon.class);
    }

    private void mineAbout() {
        // Opens About through the shared intent directly, not through mineIntent.
        intent.setClass(getActivity(), ActivityAbout.class);
        startActivity(intent);
    }

    private void mineInvite() {
        mineIntent(ActivityInvite.class);
    }

    private void mineCustomerService() {
        Toast.makeText(x.app(), R.string.link_what_app_waiting, Toast.LENGTH_SHORT).show();
        // A local Intent, separate from the shared intent field, opens a messaging link built from
        // the phone value stored in AppAssets.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + AppAssets.getString("WHATS_APP_PHONE", null)));
        startActivity(intent);
    }

    private void setClientInfo() {
        if (hadLogin()) {
            String avatar = AccountInfo.getString("ACCOUNT_AVATAR", null);
            // With an avatar URL, both the round avatar and the mask show it; without one, the
            // default icon and a theme-colour mask are used.
            if (AppUtils.isValidStr(avatar)) {
                Glide.with(x.app()).load(avatar).into(mineAvatar);
                Glide.with(x.app()).load(avatar).into(mineMask);
            } else {
                Glide.with(x.app()).load(R.drawable.icon_default_avatar).into(mineAvatar);
                mineMask.setImageDrawable(new ColorDrawable(ContextCompat.getColor(x.app(), R.color.colorTheme)));
            }
            mineNick.setText(AccountInfo.getString("ACCOUNT_NAME", null));
            mineIntegral.setText(AccountInfo.getString("ACCOUNT_POINT", null));
            mineCoupon.setText(AccountInfo.getString("ACCOUNT_COUPON_NUMBER", null));
            // The stored member code is shown after a fixed member-number label.
            mineCode.setText(AppUtils.mosaicString("會員號：", AccountInfo.getString("ACCOUNT_CODE", null)));
        } else {
            // Logged out, every field gets a placeholder, so values from an earlier login don't
            // remain.
            mineNick.setText(R.string.app_wait_login);
            mineCode.setText(R.string.app_welcome);
            mineIntegral.setText("0");
            mineCoupon.setText("0");
            Glide.with(x.app()).load(R.drawable.icon_default_avatar).into(mineAvatar);
            mineMask.setImageDrawable(new ColorDrawable(ContextCompat.getColor(x.app(), R.color.colorTheme)));
        }
    }

    /**
     * Runs on the posting thread under EventBus's default mode and changes views, so update events
     * must be posted from the main thread.
     */
    @Subscribe
    public void mineEventController(String action) {
        // Only the update action repaints; other strings on the bus, including this fragment's own
        // refresh action, are ignored.
        if (TextUtils.equals(action, "com.app.android.concentrated.transportation.ACTION_CLIENT_INFO_UPDATE")) {
            setClientInfo();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
