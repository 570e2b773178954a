/*
 * Shows the About screen: the app icon, the version name, and entries that open fixed documents in
 * ActivityWebView. Its version check first requires storage and camera permissions and offers a
 * prompt to request them. Only once both are held does it create a VersionUpdater, which is then
 * reused for later checks. The activity registers with ExitApp on create and removes itself on
 * destroy, and the back key simply finishes it.
 */
package com.app.android.concentrated.transportation.views.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.network.VersionUpdater;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.AssetString;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.PermissionUtils;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPrompt;
import com.bumptech.glide.Glide;

public class ActivityAbout extends ActivityBase {
    private ImageView aboutIcon;
    private TextView aboutVersion;
    /**
     * Created on the first permitted version check and reused afterwards.
     */
    private VersionUpdater updater;

    private void bindView() {
        aboutIcon = findViewById(R.id.aboutIcon);
        aboutVersion = findViewById(R.id.aboutVersion);

        FrameLayout aboutCheckVersion = findViewById(R.id.aboutCheckVersion);
        aboutCheckVersion.setVisibility(View.GONE);
    }

    /**
     * Click handler. If either permission is missing it shows a prompt and returns without
     * checking; accepting requests permissions with request code 666, and the version check itself
     * does not run on this tap.
     */
    public void versionUpdate(View view) {
        Context context = getApplicationContext();
        if (!PermissionUtils.checkSDCardPermission(context) || !PermissionUtils.checkCameraPermission(context)) {
            // Skips the dialog when the activity is already finishing, so no window is shown on a
            // closing screen.
            if (!isFinishing()) {
                PopupPrompt prompt = new PopupPrompt(ActivityAbout.this, R.style.DarkDialog);
                prompt.setTitle("權限獲取");
                prompt.setContent("更新版本需要授予APP以下權限：\n" +
                        "- 允許下载文件\n" +
                        "- 允許保存文件\n" +
                        "是否授予權限？");
                // Only a true value triggers the permission request.
                prompt.setOnPromptClickListener(value -> {
                    if (value) {
                        PermissionUtils.requestAvatarPermission(ActivityAbout.this, 666);
                    }
                });
                prompt.show();
            }
            return;
        }
        // Built once, so the token passed to it is the one read on the first permitted check.
        if (updater == null) {
            updater = new VersionUpdater(ActivityAbout.this, false, getToken());
        }
        updater.onVersionCompare();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Registered here and removed in onDestroy, keeping the ExitApp registration paired with
        // this activity's lifetime.
        ExitApp.getInstance().addActivity(this);

        AppUtils.setColor(this);

        onFitStatusText(true);

        bindView();

        initiate();
    }

    private void initiate() {
        Glide.with(getApplicationContext()).load(R.mipmap.ic_launcher).into(aboutIcon);
        // The version label combines the prefix "v " with the app's version name.
        aboutVersion.setText(AppUtils.mosaicString("v ", AppUtils.getVerName(getApplicationContext())));
    }

    /**
     * Each about* handler reuses the inherited intent, setting the target and the same two extras,
     * title and URL. Because putExtra overwrites existing keys, one intent serves every entry
     * without stale values.
     */
    public void aboutPolicy(View view) {
        intent.setClass(this, ActivityWebView.class);
        intent.putExtra("PROTOCOL_TITLE", getResources().getString(R.string.about_policy));
        intent.putExtra("PROTOCOL_URL", AssetString.POLICY);
        startActivity(intent);
    }

    public void aboutProtocol(View view) {
        intent.setClass(this, ActivityWebView.class);
        intent.putExtra("PROTOCOL_TITLE", getResources().getString(R.string.about_protocol));
        intent.putExtra("PROTOCOL_URL", AssetString.PROTOCOL);
        startActivity(intent);
    }

    public void aboutDisclaimer(View view) {
        intent.setClass(this, ActivityWebView.class);
        intent.putExtra("PROTOCOL_TITLE", getResources().getString(R.string.about_disclaimer));
        intent.putExtra("PROTOCOL_URL", AssetString.DISCLAIMER);
        startActivity(intent);
    }

    public void aboutUs(View view) {
        intent.setClass(this, ActivityWebView.class);
        intent.putExtra("PROTOCOL_TITLE", getResources().getString(R.string.about_title));
        intent.putExtra("PROTOCOL_URL", AssetString.ABOUT_US);
        startActivity(intent);
    }

    public void aboutDetail(View view) {
        intent.setClass(this, ActivityWebView.class);
        intent.putExtra("PROTOCOL_TITLE", getResources().getString(R.string.about_detail));
        intent.putExtra("PROTOCOL_URL", AssetString.ITEM_DTL);
        startActivity(intent);
    }

    public void aboutCare(View view) {
        intent.setClass(this, ActivityWebView.class);
        intent.putExtra("PROTOCOL_TITLE", getResources().getString(R.string.about_inform));
        intent.putExtra("PROTOCOL_URL", AssetString.ATTENTION);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only finishes this screen, unlike the main screen's double-press exit.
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
