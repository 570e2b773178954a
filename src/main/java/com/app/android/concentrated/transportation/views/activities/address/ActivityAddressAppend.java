/*
 * Form for creating a new address or editing an existing one; the IS_ADDRESS_EDIT extra chooses
 * the mode. In edit mode, the fields are prefilled from the ADDRESS_INFO JSON extra, and saving
 * sends address/alter with the ADDRESS_ID extra. Otherwise saving sends address/insert. A
 * successful save posts the refresh action string on the default EventBus so that ActivityAddress
 * reloads, then shows a toast and closes.
 */
package com.app.android.concentrated.transportation.views.activities.address;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyToast;
import com.app.android.concentrated.transportation.views.widgets.edittext.MyEditText;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAddressAppend extends ActivityBase implements NetworkRequestCallBack {
    private RequestManager manager;

    /**
     * Read once in initiate; it decides the request action, the loading text and the success
     * toast.
     */
    private boolean IS_EDIT = false;

    private MyEditText addressAppendName;
    private MyEditText addressAppendPhone;
    private MyEditText addressAppendAddress;
    private CheckBox addressDefault;

    private void bindView() {
        addressAppendName = findViewById(R.id.addressAppendName);
        addressAppendPhone = findViewById(R.id.addressAppendPhone);
        addressAppendAddress = findViewById(R.id.addressAppendAddress);
        addressDefault = findViewById(R.id.addressDefault);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_address_append);
        ExitApp.getInstance().addActivity(this);
        AppUtils.setColor(this);
        onFitStatusText(true);

        bindView();

        initiate();
    }

    private void initiate() {
        IS_EDIT = getIntent().getBooleanExtra("IS_ADDRESS_EDIT", false);
        if (IS_EDIT) {
            String addressInfo = getIntent().getStringExtra("ADDRESS_INFO");
            // If the string is missing or invalid, the form stays empty. If a key is missing,
            // JSONException stops the prefill: fields set before that key keep their values and
            // the rest stay blank.
            if (AppUtils.isValidStr(addressInfo)) {
                try {
                    JSONObject jsAddress = new JSONObject(addressInfo);

                    addressAppendName.setText(jsAddress.getString("name"));
                    addressAppendPhone.setText(jsAddress.getString("telephone"));
                    addressAppendAddress.setText(jsAddress.getString("address"));
                    addressDefault.setChecked(jsAddress.getBoolean("is_default"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks name, then phone, then address. The first empty field shows its prompt and no request
     * is sent.
     */
    public void appendSave(View v) {
        if (TextUtils.isEmpty(addressAppendName.getTextEnter())) {
            MyToast.makeShort(getApplicationContext(), R.string.address_append_name_enter).show();
        } else if (TextUtils.isEmpty(addressAppendPhone.getTextEnter())) {
            MyToast.makeShort(getApplicationContext(), R.string.address_append_phone_enter).show();
        } else if (TextUtils.isEmpty(addressAppendAddress.getTextEnter())) {
            MyToast.makeShort(getApplicationContext(), R.string.address_append_hk_address_enter).show();
        } else {
            if (manager == null) {
                manager = new RequestManager(this, this);
            }
            Map<String, Object> params = SignUtil.getRequestParams();
            params.put("action", IS_EDIT ? "address/alter" : "address/insert");
            if (IS_EDIT) {
                // The id comes from the separate ADDRESS_ID extra, not from the prefill JSON.
                params.put("id", getIntent().getStringExtra("ADDRESS_ID"));
            }
            params.put("token", getToken());
            params.put("name", addressAppendName.getTextEnter());
            params.put("telephone", addressAppendPhone.getTextEnter());
            params.put("address", addressAppendAddress.getTextEnter());
            // The checkbox state is sent as 1 or 0.
            params.put("is_default", addressDefault.isChecked() ? 1 : 0);

            showLoading(IS_EDIT ? R.string.address_alter_ing : R.string.address_append_ing, true);
            manager.addReqParams(params);
            manager.request();
        }
    }


    @Override
    public void onReqSuccess(String rspMsg) {
        // This string must exactly match the one ActivityAddress.addressEventController compares
        // against, or the list will not reload.
        EventBus.getDefault().post("com.app.android.concentrated.transportation.ACTION_ADDRESS_LIST_REFRESH");

        Toast.makeText(getApplicationContext(), IS_EDIT ? R.string.address_edit_success : R.string.address_append_success, Toast.LENGTH_SHORT).show();
        finish();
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
        // Runs after success or failure alike, so the loading dialog from appendSave is always
        // dismissed.
        hideLoading();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on ACTION_DOWN closes the form without saving.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;
                default:
                    break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the request manager before the activity is removed from ExitApp.
        if (manager != null) {
            manager.destroy();
            manager = null;
        }

        ExitApp.getInstance().remove(this);
    }
}
