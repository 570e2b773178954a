/*
 * Collects the delivery details for an order of selected packages and mall products, then submits
 * it. On start it requests the user's address list and fills in the default address. The address,
 * delivery way and site condition are picked in other screens, whose results come back through
 * onActivityResult; the date comes from a popup picker. The chosen IDs are kept as view tags, so
 * the tags act as the form's state. Submitting validates the fields and shows a summary prompt,
 * and the order is sent only on confirmation; reqIndex tells onReqSuccess which of the two
 * requests answered.
 */
package com.app.android.concentrated.transportation.views.activities.pack;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.beans.AddressBean;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.AssetString;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.address.ActivityAddress;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.activities.party.ActivityOrderDetail;
import com.app.android.concentrated.transportation.views.widgets.MyToast;
import com.app.android.concentrated.transportation.views.widgets.edittext.MyEditTextView;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupDateTimePicker;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPrompt;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupSuccess;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NetworkRequestCallBack so one RequestManager reports both the address-list reply and
 * the order-insert reply back to this activity.
 */
public class ActivityPackConfirm extends ActivityBase implements NetworkRequestCallBack {
    /**
     * The address views show the picked address, and confirmAddressName's tag holds its ID. The
     * tags of confirmDeliveryWay and confirmCondition hold the chosen delivery and condition IDs;
     * a null tag means nothing has been picked yet.
     */
    private TextView confirmAddressName, confirmAddressPhone, confirmAddressDtl,
            confirmDeliveryWay, confirmCondition,
            confirmDeliveryDate, confirmCoupon;
    private MyEditTextView confirmRemark;
    private PopupDateTimePicker datePicker;
    private RequestManager manager;
    /**
     * These checkboxes only display state; their checked state changes through the packConfirmPay*
     * and packConfirmInstallService handlers.
     */
    private CheckBox payOutLine, payOnLine, packInstallService;
    /**
     * Records which request is in flight: 1 for the address list, 2 for order insert. It is set
     * just before each request so that onReqSuccess parses the reply the right way.
     */
    private int reqIndex;
    /**
     * Summary prompt, created on the first submit and reused afterwards.
     */
    private PopupPrompt confirm;
    /**
     * Their tags carry the judge IDs returned by the delivery and condition pickers, which are
     * sent back when the picker is reopened.
     */
    private LinearLayout confirmDeliveryWayCan, confirmConditionCan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pack_confirm);
        ExitApp.getInstance().addActivity(this);
        AppUtils.setColor(this);
        // Resizes the layout above the soft keyboard instead of letting the keyboard cover it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        onFitStatusText(true);
        // Views must be bound before initiate touches them.
        bindView();
        initiate();
    }

    private void bindView() {
        confirmAddressName = findViewById(R.id.confirmAddressName);
        confirmAddressPhone = findViewById(R.id.confirmAddressPhone);
        confirmAddressDtl = findViewById(R.id.confirmAddressDtl);

        confirmDeliveryWay = findViewById(R.id.confirmDeliveryWay);
        confirmCondition = findViewById(R.id.confirmCondition);

        confirmDeliveryDate = findViewById(R.id.confirmDeliveryDate);
        confirmCoupon = findViewById(R.id.confirmCoupon);
        confirmRemark = findViewById(R.id.confirmRemark);
        packInstallService = findViewById(R.id.packInstallService);
        payOutLine = findViewById(R.id.payOutLine);
        payOnLine = findViewById(R.id.payOnLine);

        confirmDeliveryWayCan = findViewById(R.id.confirmDeliveryWayCan);
        confirmConditionCan = findViewById(R.id.confirmConditionCan);
    }

    private void initiate() {
        // Direct taps on the boxes are disabled, so the two pay boxes change only through the
        // handlers below, which keep them exclusive.
        payOutLine.setClickable(false);
        payOutLine.setFocusable(false);
        payOnLine.setClickable(false);
        payOnLine.setFocusable(false);
        packInstallService.setClickable(false);
        packInstallService.setFocusable(false);

        // Null tags put the form in its unpicked state, which packConfirm checks before it
        // submits.
        confirmAddressName.setTag(null);
        confirmDeliveryWay.setTag(null);
        confirmCoupon.setTag(null);

        getAddress();
    }

    /**
     * Lazily creates the shared RequestManager and asks for the address list; the reply is handled
     * under reqIndex 1.
     */
    private void getAddress() {
        if (manager == null) {
            manager = new RequestManager(this, this);
        }
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "address/getLists");
        params.put("token", getToken());
        manager.addReqParams(params);
        reqIndex = 1;
        manager.request();
    }

    /**
     * Opens the address list in pick mode; the chosen address comes back under PACK_PICK_ADDRESS.
     */
    public void packConfirmAddress(View view) {
        intent.setClass(this, ActivityAddress.class);
        intent.putExtra("IS_PICK_ADDRESS", true);
        startActivityForResult(intent, AssetString.PACK_PICK_ADDRESS);
    }

    /**
     * Builds the prompt text with one line per field. The condition and remark lines appear only
     * when they are filled. The payment line looks at payOnLine alone, so when neither box is
     * ticked it shows the same label as a ticked payOutLine.
     */
    private String getConfirm() {
        String content = "收貨地址：" + confirmAddressName.getText().toString() + " "
                + confirmAddressPhone.getText().toString() + " "
                + confirmAddressDtl.getText().toString() + "\n";
        content += "配送方式：" + confirmDeliveryWay.getText().toString() + "\n";
        if (!TextUtils.isEmpty(confirmCondition.getText())) {
            content += "現場環境：" + confirmCondition.getText().toString() + "\n";
        }
        content += "配送日期：" + confirmDeliveryDate.getText().toString() + "\n";
        content += "支付方式：" + (payOnLine.isChecked() ? "轉賬" : "到付") + "\n";
        content += "需要安裝服務：" + (packInstallService.isChecked() ? "是" : "否");
        if (confirmRemark.getTextEnter().length() > 0) {
            content += "\n訂單備註：" + confirmRemark.getTextEnter();
        }
        return content;
    }

    /**
     * Opens ActivityDeliveryWay in mode 1. If no way has been picked yet the container tag is
     * null, and String.valueOf sends the text "null".
     */
    public void packConfirmDeliveryWay(View view) {
        intent.setClass(this, ActivityDeliveryWay.class);
        intent.putExtra("WAY_PICK_MODE", 1);
        intent.putExtra("DELIVERY_JUDGE_ID", String.valueOf(confirmDeliveryWayCan.getTag()));
        startActivityForResult(intent, AssetString.PACK_PICK_DELIVERY);
    }

    /**
     * Opens the same picker in mode 2 for the site condition, passing the condition's judge ID
     * from its own container tag.
     */
    public void packConfirmCondition(View view) {
        intent.setClass(this, ActivityDeliveryWay.class);
        intent.putExtra("WAY_PICK_MODE", 2);
        intent.putExtra("CONDITION_JUDGE_ID", String.valueOf(confirmConditionCan.getTag()));
        startActivityForResult(intent, AssetString.PACK_PICK_CONDITION);
    }

    /**
     * The picker is built once, with a listener that writes the chosen date into
     * confirmDeliveryDate, and later taps reuse it. It opens on tomorrow when no date is set,
     * otherwise on the current date text.
     */
    public void packConfirmDeliveryDate(View view) {
        if (datePicker == null) {
            datePicker = new PopupDateTimePicker(this);
            datePicker.setOnDatePickerSelectListener(result -> confirmDeliveryDate.setText(result));
            datePicker.showSpecificTime(false);
            datePicker.setIsLoop(true);
        }
        if (TextUtils.isEmpty(confirmDeliveryDate.getText().toString())) {
            datePicker.show(AppUtils.getTomorrow());
        } else {
            datePicker.show(confirmDeliveryDate.getText().toString());
        }
    }

    /**
     * Checks address, delivery way and date in that order and stops at the first missing one with
     * a toast. Condition, remark, payment and install service are optional. The order is sent only
     * on a positive answer in the prompt.
     */
    public void packConfirm(View view) {
        if (confirmAddressName.getTag() == null) {
            MyToast.makeShort(getApplicationContext(), R.string.pack_confirm_select_address).show();
            return;
        }
        // String.valueOf turns a null tag into "null", so this catches a delivery way that was
        // never picked.
        if (TextUtils.equals("null", String.valueOf(confirmDeliveryWay.getTag()))) {
            MyToast.makeLong(getApplicationContext(), R.string.pack_confirm_select_delivery).show();
            return;
        }
        if (TextUtils.isEmpty(confirmDeliveryDate.getText().toString())) {
            MyToast.makeLong(getApplicationContext(), R.string.pack_confirm_select_date).show();
            return;
        }
        if (confirm == null) {
            confirm = new PopupPrompt(this, R.style.DarkDialog);
            confirm.setTitle("信息確認");
            confirm.setOnPromptClickListener(result -> {
                if (result) {
                    packConfirm();
                }
            });
        }
        // The content is rebuilt on every show because the fields may have changed since the last
        // prompt.
        confirm.setContent(getConfirm());
        confirm.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch matches its request code and needs data with extras; when none come back,
        // the fields keep their previous values.
        if (requestCode == AssetString.PACK_PICK_DELIVERY && data != null && data.getExtras() != null) {
            confirmDeliveryWay.setText(data.getStringExtra("DELIVERY_NAME"));
            confirmDeliveryWay.setTag(data.getStringExtra("DELIVERY_ID"));
            confirmDeliveryWayCan.setTag(data.getStringExtra("DELIVERY_ID_JUDGES"));
        }

        if (requestCode == AssetString.PACK_PICK_ADDRESS && data != null && data.getExtras() != null) {
            confirmAddressName.setText(data.getStringExtra("ADDRESS_NAME"));
            confirmAddressPhone.setText(data.getStringExtra("ADDRESS_PHONE"));
            confirmAddressDtl.setText(data.getStringExtra("ADDRESS_DTL"));
            // packConfirm checks this tag to know that an address was chosen.
            confirmAddressName.setTag(data.getStringExtra("ADDRESS_ID"));
        }
        if (requestCode == AssetString.PACK_PICK_CONDITION && data != null && data.getExtras() != null) {
            confirmCondition.setText(data.getStringExtra("CONDITION_NAME"));
            confirmCondition.setTag(data.getStringExtra("CONDITION_ID"));
            // The condition result also returns its judge IDs under the DELIVERY_ID_JUDGES key.
            confirmConditionCan.setTag(data.getStringExtra("DELIVERY_ID_JUDGES"));
        }
    }

    /**
     * Ticking one pay box unticks the other, so at most one is checked.
     */
    public void packConfirmPayOutLine(View view) {
        payOutLine.setChecked(true);
        payOnLine.setChecked(false);
    }

    public void packConfirmPayOnLine(View view) {
        payOnLine.setChecked(true);
        payOutLine.setChecked(false);
    }

    public void packConfirmInstallService(View view) {
        packInstallService.setChecked(!packInstallService.isChecked());
    }

    /**
     * Sends order/insert with the IDs passed in by the calling screen and the picked tags;
     * environments is null when no condition was picked. payment is 2 when payOnLine is ticked and
     * 1 otherwise, including when neither box was ever tapped. is_install_serve is 1 or 0. The
     * loading dialog stays up until onReqFinish.
     */
    private void packConfirm() {
        if (manager == null) {
            manager = new RequestManager(this, this);
        }
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "order/insert");
        params.put("token", getToken());
        params.put("packages", getIntent().getStringExtra("PACK_SELECT_IDS"));
        params.put("products", getIntent().getStringExtra("MALL_SELECT_IDS"));
        params.put("customer_address_id", confirmAddressName.getTag());
        params.put("estimate_receive_date", confirmDeliveryDate.getText().toString());
        params.put("deliveries", confirmDeliveryWay.getTag());
        params.put("environments", confirmCondition.getTag());
        params.put("remarks", confirmRemark.getTextEnter());
        params.put("payment", payOnLine.isChecked() ? 2 : 1);
        params.put("is_install_serve", packInstallService.isChecked() ? 1 : 0);
        showLoading(R.string.app_submit_ing, false);
        manager.addReqParams(params);
        reqIndex = 2;
        manager.request();
    }

    @Override
    public void onReqSuccess(String result) {
        // Dispatches on the most recently issued request.
        switch (reqIndex) {
            case 1:
                // Preselect the default address from the address list
                JsonArray jsonArray = JsonParser.parseString(result).getAsJsonArray();
                if (jsonArray.size() > 0) {
                    Gson gson = new Gson();
                    // Each default entry overwrites the fields, so if two addresses are marked
                    // default, the later one in the array wins. With none, the fields stay blank
                    // and the tag stays null, so submitting asks for an address.
                    for (JsonElement e : jsonArray) {
                        AddressBean address = gson.fromJson(e, AddressBean.class);
                        if (address.isIs_default()) {
                            confirmAddressName.setText(address.getName());
                            confirmAddressPhone.setText(address.getTelephone());
                            confirmAddressDtl.setText(address.getAddress());
                            confirmAddressName.setTag(address.getId());
                        }
                    }
                }
                break;
            case 2:
                // Posted as soon as the insert succeeds, before the user acts on the success
                // popup.
                EventBus.getDefault().post("com.app.android.concentrated.transportation.ACTION_DELETE_SUBMITTED_MALL_ITEM");
                PopupSuccess success = new PopupSuccess(this, R.style.DarkDialog);
                // On check-up, the order code is read from the reply, the detail screen opens, the
                // order list is told to refresh and this screen closes. If the reply has no code,
                // the exception is logged and the screen stays open.
                success.setOnSuccessCheckUpListener(() -> {
                    try {
                        intent.setClass(this, ActivityOrderDetail.class);
                        intent.putExtra("ORDER_CODE", new JSONObject(result).getString("code"));
                        startActivity(intent);
                        EventBus.getDefault().post("com.app.android.concentrated.transportation.ACTION_ORDER_LIST_REFRESH");
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
                success.show();
                break;
        }
    }

    @Override
    public void onReqFailure(boolean isExpired, String errDesc) {
        // An expired session goes to infoExpired; any other failure shows the server's message.
        if (isExpired) {
            infoExpired();
        } else {
            showWarming(errDesc);
        }
    }

    @Override
    public void onReqFinish() {
        // Hides the dialog shown by packConfirm; the address request shows none, so the call is
        // harmless then.
        hideLoading();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen directly and consumes the key.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (KeyEvent.KEYCODE_BACK == keyCode)) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the request manager and drops the reference, then unregisters from ExitApp to
        // balance the registration in onCreate.
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        ExitApp.getInstance().remove(this);
    }
}
