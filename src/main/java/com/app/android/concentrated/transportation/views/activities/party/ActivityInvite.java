/*
 * Shows the user's invite code and avatar on a full-screen page that opens with a zoom-in and
 * closes with a zoom-out animation. initiate() makes the window translucent under the status and
 * navigation bars, sets the enter animation and fills the views from AccountInfo. copyCode puts
 * the stored code on the clipboard. The screen is registered with ExitApp on create and removed on
 * destroy.
 */
package com.app.android.concentrated.transportation.views.activities.party;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyCircleImageView;
import com.app.android.concentrated.transportation.views.widgets.MyFakeBoldTextView;
import com.app.android.concentrated.transportation.views.widgets.MyToast;
import com.bumptech.glide.Glide;

public class ActivityInvite extends ActivityBase {
    private MyCircleImageView inviteAvatar;
    private MyFakeBoldTextView inviteCode;

    private void bindView() {
        inviteAvatar = findViewById(R.id.inviteAvatar);
        inviteCode = findViewById(R.id.inviteCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        ExitApp.getInstance().addActivity(this);

        bindView();
        initiate();
    }

    private void initiate() {
        // Together with the two translucent flags this lets the layout draw behind the status and
        // navigation bars.
        setFitsSystemWindows(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        overridePendingTransition(R.anim.animation_zoom_in, R.anim.animation_nothing);
        initData();
    }

    private void initData() {
        String url = AccountInfo.getString("ACCOUNT_AVATAR", null);
        // A stored avatar URL is loaded when AppUtils.isValidStr accepts it; otherwise the bundled
        // default avatar is shown.
        if (AppUtils.isValidStr(url)) {
            Glide.with(getApplicationContext()).load(url).into(inviteAvatar);
        } else {
            Glide.with(getApplicationContext()).load(R.drawable.icon_default_avatar).into(inviteAvatar);
        }

        // When no code is stored, "000" is used; a stored code "A1B" is displayed as "A 1 B".
        String code = AccountInfo.getString("ACCOUNT_CODE", "000");
        // Put a space between every character of the code
        inviteCode.setText(code.replace("", " ").trim());
    }

    public void copyCode(View view) {
        // The raw stored code is copied, without the display spaces added in initData.
        AppUtils.clipboard(AccountInfo.getString("ACCOUNT_CODE", "000"));
        MyToast.makeShort(getApplicationContext(), R.string.invite_copy).show();
    }

    @Override
    public void finish() {
        super.finish();
        // Pairs with the zoom-in set in initiate(), so the screen shrinks away on every finish,
        // including the back key path below.
        overridePendingTransition(R.anim.animation_nothing, R.anim.animation_zoom_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ExitApp.getInstance().remove(this);
    }
}
