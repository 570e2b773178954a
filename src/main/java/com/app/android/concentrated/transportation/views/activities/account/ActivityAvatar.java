/*
 * Shows the current avatar and lets the user pick and crop a new one, then saves it in two steps.
 * The picked file is first uploaded through ImageUploadExecutor. The first URL that comes back is
 * then sent to the profile API through RequestManager, and success is broadcast on EventBus. The
 * picked path is kept in the finish button's tag between picking and submitting. The loading
 * dialog spans both steps and is closed by whichever step ends the chain.
 */
package com.app.android.concentrated.transportation.views.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.network.ImageUploadExecutor;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.AssetString;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.PermissionUtils;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.ImageUploadCallBack;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.photoview.MyPhotoView;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPicker;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPrompt;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ActivityAvatar extends ActivityBase implements PopupPicker.PicturePickerCallback, ImageUploadCallBack, NetworkRequestCallBack {

    private MyPhotoView avatarView;
    private TextView avatarFinish;
    private PopupPicker picker;
    private ImageUploadExecutor executor;
    private RequestManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar);
        ExitApp.getInstance().addActivity(this);
        AppUtils.setColor(this);
        onFitStatusText(true);
        bindView();
        initiate();
    }

    private void bindView() {
        avatarFinish = findViewById(R.id.avatarFinish);
        avatarView = findViewById(R.id.avatarView);
        // Tapping the image is the only way into the picker or the permission prompt.
        avatarView.setOnClickListener(v -> avatarAlter());
    }

    private void initiate() {
        // The tag passes the picked image path to avatarFinish. It holds the string "null" until
        // imagePicker replaces it.
        avatarFinish.setTag("null");
        String _imageUrl = AccountInfo.getString("ACCOUNT_AVATAR", null);
        if (AppUtils.isValidStr(_imageUrl)) {
            Glide.with(getApplicationContext())
                    .load(_imageUrl)
                    .into(avatarView);
        } else {
            Glide.with(getApplicationContext())
                    .load(R.drawable.icon_default_avatar)
                    .into(avatarView);
        }
    }

    public void avatarClose(View v) {
        // The back key calls this too, so both ways out report the same result code, with no data
        // intent attached.
        setResult(AssetString.EDIT_NICK_AVATAR);
        this.finish();
    }

    private void avatarAlter() {
        // Both storage and camera permission must already be granted. The picker is built once
        // with cropping turned on and reused on later taps.
        if (PermissionUtils.checkSDCardPermission(getApplicationContext()) && PermissionUtils.checkCameraPermission(getApplicationContext())) {
            if (picker == null) {
                picker = new PopupPicker(this);
                picker.setPicturePickerCallback(this);
                picker.setCrop(true);
            }
            picker.show();
        } else if (!this.isFinishing()) {
            final PopupPrompt _prompt = new PopupPrompt(this, R.style.DarkDialog);
            _prompt.setTitle("權限獲取");
            _prompt.setContent("更換頭像需要授予APP以下權限：\n" +
                    "- 允許訪問相冊\n" +
                    "- 允許拍照\n" +
                    "是否授予權限？");
            _prompt.setOnPromptClickListener(confirm -> {
                if (confirm) {
                    PermissionUtils.requestAvatarPermission(ActivityAvatar.this, 666);
                }
            });
            _prompt.show();
        }
    }

    public void avatarFinish(View v) {
        if (executor == null) {
            executor = new ImageUploadExecutor();
            executor.setImageUploadCallback(this);
            executor.setToken(this.getToken());
        }
        // Queues the picked path, opens the loading dialog, then starts the upload. The executor,
        // its callback and its token are set up only on the first tap.
        executor.onAddTask((String) avatarFinish.getTag());
        showLoading(R.string.avatar_altering, true);
        executor.onStartTask();
    }

    @Override
    protected void onActivityResult(int _requestCode, int _resultCode, Intent _intent) {
        super.onActivityResult(_requestCode, _resultCode, _intent);
        // Picker results are forwarded only if a picker exists; with no picker there is nothing to
        // route.
        if (picker != null) {
            picker.pickerResult(_requestCode, _resultCode, _intent);
        }
    }

    @Override
    public void imagePicker(String _pickerStr) {
        // The finish button is made visible only after an image has been picked, so avatarFinish
        // runs with a real path in the tag.
        avatarFinish.setVisibility(View.VISIBLE);
        avatarFinish.setTag(_pickerStr);
        Glide.with(getApplicationContext())
                .load(_pickerStr)
                .into(avatarView);
    }

    @Override
    public void onImageUploadSuccess(ArrayList<String> _result) {
        if (manager == null) {
            manager = new RequestManager(this, this);
        }

        Map<String, Object> _params = SignUtil.getRequestParams();
        _params.put("action", "member/alterUserInfo");
        _params.put("token", getToken());
        // Only the first returned URL is used, matching the single path that was queued.
        _params.put("userface", _result.get(0));
        manager.addReqParams(_params);
        manager.request();
    }

    @Override
    public void onImageUploadFail(boolean _tokenOutTime, String _errDesc) {
        // The dialog is hidden here because no network request follows a failed upload, so
        // onReqFinish would never close it.
        hideLoading();
        if (_tokenOutTime) {
            infoExpired();
        } else {
            showWarming(_errDesc);
        }
    }

    @Override
    public void onReqSuccess(String _response) {
        //廣播消息
        EventBus.getDefault().post("com.app.android.concentrated.transportation.ACTION_CLIENT_INFO_REFRESH");
        Toast.makeText(getApplicationContext(), R.string.avatar_success, Toast.LENGTH_SHORT).show();
        // Hiding the button means the same image is not resubmitted until another one is picked.
        avatarFinish.setVisibility(View.GONE);
    }

    @Override
    public void onReqFailure(boolean _expire, String _errDesc) {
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
        if (_keyEvent.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == _keyCode) {
            avatarClose(avatarFinish);
            return true;
        }
        return super.onKeyDown(_keyCode, _keyEvent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Callbacks are detached before the picker and executor are dropped, so late results do
        // not reach a destroyed activity.
        if (picker != null) {
            picker.setPicturePickerCallback(null);
            picker = null;
        }
        if (executor != null) {
            executor.setImageUploadCallback(null);
            executor = null;
        }
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        ExitApp.getInstance().remove(this);
    }

}
