/*
 * Lets the user pick a receipt image and submit it as an order's transfer voucher. A lazily
 * created PopupPicker handles picking, and its callback stores the chosen path as the image view's
 * tag. Confirming uploads that path with ImageUploadExecutor, and the upload success callback then
 * sends the returned URL, together with the intent's ORDER_CODE, through RequestManager. A
 * successful submission shows a toast and closes the activity, while a failure at either step
 * hides the loading dialog and shows a warning or runs the expired-session handling.
 */
package com.app.android.concentrated.transportation.views.activities.party;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.network.ImageUploadExecutor;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.PermissionUtils;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.ImageUploadCallBack;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyRoundImageView;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPicker;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPrompt;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Map;

public class ActivityReceipt extends ActivityBase implements PopupPicker.PicturePickerCallback, ImageUploadCallBack, NetworkRequestCallBack {

    private MyRoundImageView receiptImage;
    private PopupPicker picker;
    private RequestManager manager;
    private ImageUploadExecutor executor;

    private void bindView() {
        receiptImage = findViewById(R.id.receiptImage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);
        ExitApp.getInstance().addActivity(this);
        AppUtils.setColor(this);
        onFitStatusText(true);
        bindView();
        initiate();
    }

    private void initiate() {

    }

    /**
     * The picker is offered only when storage and camera permissions are both already granted;
     * otherwise a prompt asks first, and accepting it requests them with request code 666.
     */
    public void receiptPicker(View v) {
        if (PermissionUtils.checkSDCardPermission(getApplicationContext()) && PermissionUtils.checkCameraPermission(getApplicationContext())) {
            // Built once with cropping turned off and kept, so later taps reuse the same picker
            // and callback.
            if (picker == null) {
                picker = new PopupPicker(this);
                picker.setPicturePickerCallback(this);
                picker.setCrop(false);
            }
            picker.show();
        } else {
            PopupPrompt prompt = new PopupPrompt(ActivityReceipt.this, R.style.DarkDialog);
            prompt.setTitle("權限獲取");
            prompt.setContent("更換頭像需要授予APP以下權限：\n- 允許訪問相冊\n- 允許拍照\n是否授予權限？");
            prompt.setOnPromptClickListener(accept -> {
                if (accept)
                    PermissionUtils.requestAvatarPermission(ActivityReceipt.this, 666);
            });
            prompt.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed to the picker once one exists, whatever its request
        // code.
        if (picker != null)
            picker.pickerResult(requestCode, resultCode, data);
    }

    public void receiptConfirm(View v) {
        // The view's tag doubles as the selection state: it stays null until imagePicker stores a
        // path, so confirming without a picked image only shows a toast.
        if (receiptImage.getTag() == null) {
            onShowToast(R.string.receipt_upload_enter);
        } else {
            // The executor is created once with this activity as callback and the current token;
            // each confirm adds the picked path as a task and then starts it.
            if (executor == null) {
                executor = new ImageUploadExecutor();
                executor.setImageUploadCallback(this);
                executor.setToken(getToken());
            }
            executor.onAddTask((String) receiptImage.getTag());
            // The loading dialog stays up across both the upload and the voucher request; it is
            // hidden by onImageUploadFail or by onReqFinish.
            showLoading(R.string.receipt_upload_ing, true);
            executor.onStartTask();
        }
    }

    @Override
    public void imagePicker(String path) {
        // Keeps the path on the view so receiptConfirm can read it back as the upload source.
        receiptImage.setTag(path);
        Glide.with(getApplicationContext()).load(path).into(receiptImage);
    }

    @Override
    public void onImageUploadSuccess(ArrayList<String> arrayList) {
        if (manager == null) manager = new RequestManager(this, this);
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "order/transferVoucher");
        params.put("token", getToken());
        params.put("code", getIntent().getStringExtra("ORDER_CODE"));
        // Only the first returned URL is sent as the voucher.
        params.put("transfer_voucher", arrayList.get(0));
        manager.addReqParams(params);
        manager.request();
    }

    @Override
    public void onImageUploadFail(boolean expired, String failureStr) {
        // No voucher request is made when the upload fails, so the loading dialog shown in
        // receiptConfirm is hidden here.
        hideLoading();
        if (expired) infoExpired();
        else showWarming(failureStr);
    }

    @Override
    public void onReqSuccess(String response) {
        Toast.makeText(getApplicationContext(), R.string.receipt_success, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onReqFailure(boolean expired, String failureStr) {
        if (expired) infoExpired();
        else showWarming(failureStr);
    }

    @Override
    public void onReqFinish() {
        hideLoading();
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
        // Detaches the callbacks from the picker and executor and destroys the manager before the
        // activity leaves the ExitApp registry.
        if (picker != null) { //销毁图片选择
            picker.setPicturePickerCallback(null);
            picker = null;
        }
        if (executor != null) { //销毁图片上传
            executor.setImageUploadCallback(null);
            executor = null;
        }
        if (manager != null) { //销毁网络请求管理器
            manager.destroy();
            manager = null;
        }
        ExitApp.getInstance().remove(this);
    }
}
