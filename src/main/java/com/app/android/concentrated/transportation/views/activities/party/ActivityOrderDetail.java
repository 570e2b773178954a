/*
 * Shows one order's details, fetched from the server, and lets the user confirm receipt, cancel
 * the order, use a coupon, view a voucher or open its tracking history. getOrderInfo,
 * confirmReceive and cancelOrder each build signed parameters carrying the order code from the
 * launch extra "ORDER_CODE". They send them through one shared RequestManager after setting
 * reqIndex. onReqSuccess then switches on reqIndex to decide how to read the reply. Details reload
 * in onResume, on pull-to-refresh and after every successful confirm or cancel. The server's
 * "buttons" flags decide which action buttons appear and how wide the spacer view is.
 */
package com.app.android.concentrated.transportation.views.activities.party;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.ActivityWatcher;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyCommonRefreshLayout;
import com.app.android.concentrated.transportation.views.widgets.order.MyOrderDetailPackageView;
import com.app.android.concentrated.transportation.views.widgets.order.MyOrderDtlInfoView;
import com.app.android.concentrated.transportation.views.widgets.order.MyOrderTradeInfoView;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPrompt;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityOrderDetail extends ActivityBase implements NetworkRequestCallBack {

    private TextView orderDtlStatus;
    private View orderDtlHelper;
    private TextView orderDtlInsertDate;
    private TextView orderDtlInfoDesc;
    private TextView orderDtlInfoDate;
    private TextView orderDtlAddressName;
    private TextView orderDtlAddressPhone;
    private TextView orderDtlAddressDtl;
    private FrameLayout orderDtlLoading;
    private MyCommonRefreshLayout orderDtlRefresh;
    private MyOrderDetailPackageView orderDtlGoodsPack;
    private MyOrderDtlInfoView orderDtlInfo;
    private MyOrderTradeInfoView orderDtlTradeInfo;
    private LinearLayout orderDtlDeal;
    private TextView orderDtlVoucher;
    private TextView orderDtlUseCoupon;
    private TextView orderDtlConfirm;
    private TextView orderDtlCancel;
    /**
     * Created lazily by whichever request method runs first, and reused for every later request
     * until onDestroy releases it.
     */
    private RequestManager manager;
    /**
     * Says which request the next success reply belongs to: 1 for order info, 2 for confirm
     * receipt, 3 for cancel. Only one value is kept, so a reply is always read as the kind of
     * request started most recently.
     */
    private int reqIndex;

    private void bindView() {
        orderDtlStatus = this.findViewById(R.id.orderDtlStatus);
        orderDtlHelper = this.findViewById(R.id.orderDtlHelper);
        orderDtlInsertDate = this.findViewById(R.id.orderDtlInsertDate);
        orderDtlInfoDesc = this.findViewById(R.id.orderDtlInfoDesc);
        orderDtlInfoDate = this.findViewById(R.id.orderDtlInfoDate);
        orderDtlAddressName = this.findViewById(R.id.orderDtlAddressName);
        orderDtlAddressPhone = this.findViewById(R.id.orderDtlAddressPhone);
        orderDtlAddressDtl = this.findViewById(R.id.orderDtlAddressDtl);
        orderDtlLoading = this.findViewById(R.id.orderDtlLoading);
        orderDtlRefresh = this.findViewById(R.id.orderDtlRefresh);
        orderDtlGoodsPack = this.findViewById(R.id.orderDtlGoodsPack);
        orderDtlInfo = this.findViewById(R.id.orderDtlInfo);
        orderDtlTradeInfo = this.findViewById(R.id.orderDtlTradeInfo);
        orderDtlDeal = this.findViewById(R.id.orderDtlDeal);
        orderDtlVoucher = this.findViewById(R.id.orderDtlVoucher);
        orderDtlUseCoupon = this.findViewById(R.id.orderDtlUseCoupon);
        orderDtlConfirm = this.findViewById(R.id.orderDtlConfirm);
        orderDtlCancel = this.findViewById(R.id.orderDtlCancel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        ExitApp.getInstance().addActivity(this);
        AppUtils.setColor(this);
        onFitStatusText(true);
        bindView();
        initiate();
    }

    private void initiate() {
        // The tag holds the order total passed on to the coupon screen; until the first load
        // succeeds it is the string "null".
        orderDtlTradeInfo.setTag("null");
        orderDtlRefresh.setOnRefreshListener(refreshLayout -> getOrderInfo());
        // A null tag means the loading overlay has not been animated away yet; onReqFinish checks
        // this tag.
        orderDtlLoading.setTag(null);
        // Opens the picture viewer on the single voucher image, as index 0 of a one-element photos
        // array.
        orderDtlTradeInfo.setOnOrderDetailCheckPaymentVoucherListener(url -> {
            Intent intent = new Intent();
            intent.setClass(this, ActivityWatcher.class);
            intent.putExtra("photos", new String[]{url});
            intent.putExtra("index", 0);
            intent.putExtra("WATCHER_TITLE", "支付憑證");
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made on screens opened from here, such as
        // after a coupon is applied.
        getOrderInfo();
    }

    public void orderDetailAlter(View view) {
        if (!isFinishing()) {
            PopupPrompt prompt = new PopupPrompt(this, R.style.DarkDialog);
            prompt.setContent("是否確認取消該訂單？");
            prompt.setButtonRight("確認取消");
            prompt.setOnPromptClickListener(isRight -> {
                if (isRight) {
                    cancelOrder();
                }
            });
            prompt.show();
        }
    }

    public void checkOrderRec(View view) {
        // Uses the inherited intent, which the order-info reply filled with the "ORDER_REC"
        // history extra; that extra is put only when the history array is non-empty.
        intent.setClass(this, ActivityOrderRec.class);
        startActivity(intent);
    }

    public void orderDetailUseCoupon(View view) {
        intent.setClass(this, ActivityUseCoupon.class);
        intent.putExtra("ORDER_CODE", getIntent().getStringExtra("ORDER_CODE"));
        // Sends whatever the last successful load stored as the total, or "null" before any load.
        intent.putExtra("ORDER_TOTAL", String.valueOf(orderDtlTradeInfo.getTag()));
        startActivity(intent);
    }

    public void orderDetailVoucher(View view) {
        intent.setClass(this, ActivityReceipt.class);
        intent.putExtra("ORDER_CODE", getIntent().getStringExtra("ORDER_CODE"));
        startActivity(intent);
    }

    public void orderDetailConfirm(View view) {
        if (!isFinishing()) {
            PopupPrompt prompt = new PopupPrompt(this, R.style.DarkDialog);
            prompt.setContent("為了保障您的權益，請收到商品檢查無誤後再確認收貨？");
            prompt.setButtonRight("確認收貨");
            prompt.setOnPromptClickListener(isRight -> {
                if (isRight) {
                    confirmReceive();
                }
            });
            prompt.show();
        }
    }

    private void getOrderInfo() {
        if (manager == null)
            manager = new RequestManager(this, this);
        // Starts from the common signed request parameters and adds the action name, the token and
        // the order code.
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "order/getInfo");
        params.put("token", getToken());
        params.put("code", this.getIntent().getStringExtra("ORDER_CODE"));
        manager.addReqParams(params);
        reqIndex = 1;
        manager.request();
    }

    private void confirmReceive() {
        if (manager == null)
            manager = new RequestManager(this, this);
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "order/confirmReceive");
        params.put("token", getToken());
        params.put("code", this.getIntent().getStringExtra("ORDER_CODE"));
        manager.addReqParams(params);
        // The blocking wait dialog is hidden again in onReqFinish.
        showLoading(R.string.app_waiting, true);
        reqIndex = 2;
        manager.request();
    }

    private void cancelOrder() {
        if (manager == null)
            manager = new RequestManager(this, this);
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "order/cancel");
        params.put("token", getToken());
        params.put("code", this.getIntent().getStringExtra("ORDER_CODE"));
        manager.addReqParams(params);
        showLoading(R.string.app_waiting, true);
        reqIndex = 3;
        manager.request();
    }

    @Override
    public void onReqSuccess(String json) {
        // Each JSON accessor below throws JSONException when a key is missing. The catch then
        // stops the update partway, leaving earlier views already changed and later ones as they
        // were.
        switch (reqIndex) {
            case 1:
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(json);
                    orderDtlStatus.setText(jsonObject.getString("status_text"));
                    orderDtlInsertDate.setText(AppUtils.mosaicString("創建時間：", jsonObject.getString("insert_date")));
                    // The first history entry is shown as the latest tracking step, and the whole
                    // array goes on as a JSON string to the history screen.
                    if (jsonObject.getJSONArray("histories").length() > 0) {
                        intent.putExtra("ORDER_REC", jsonObject.getString("histories"));
                        JSONObject tracInfo = jsonObject.getJSONArray("histories").getJSONObject(0);
                        orderDtlInfoDesc.setText(tracInfo.getString("text"));
                        orderDtlInfoDate.setText(tracInfo.getString("date"));
                    }
                    JSONObject address = jsonObject.getJSONObject("receive");
                    orderDtlAddressName.setText(address.getString("name"));
                    orderDtlAddressPhone.setText(address.getString("telephone"));
                    orderDtlAddressDtl.setText(address.getString("address"));
                    orderDtlInfo.setData(jsonObject);
                    // Stored on the view's tag so orderDetailUseCoupon can forward it.
                    orderDtlTradeInfo.setTag(jsonObject.getString("total"));
                    orderDtlTradeInfo.setData(jsonObject, jsonObject.getJSONArray("subtotal"));
                    // The package view is cleared before being refilled, so a reload does not add
                    // to the previous goods.
                    orderDtlGoodsPack.reset();
                    orderDtlGoodsPack.setPackGoods(jsonObject.getJSONArray("packages"));
                    orderDtlGoodsPack.setProductGoods(jsonObject.getJSONArray("products"));
                    orderDtlGoodsPack.notifyDataSetChanged();
                    // From here jsonObject points at the "buttons" object, whose four booleans
                    // control both the visibility and the clickability of each action button.
                    jsonObject = jsonObject.getJSONObject("buttons");
                    orderDtlConfirm.setVisibility(jsonObject.getBoolean("show_receive") ? View.VISIBLE : View.GONE);
                    orderDtlConfirm.setClickable(jsonObject.getBoolean("show_receive"));
                    orderDtlVoucher.setVisibility(jsonObject.getBoolean("show_voucher") ? View.VISIBLE : View.GONE);
                    orderDtlVoucher.setClickable(jsonObject.getBoolean("show_voucher"));
                    orderDtlUseCoupon.setVisibility(jsonObject.getBoolean("show_coupon") ? View.VISIBLE : View.GONE);
                    orderDtlUseCoupon.setClickable(jsonObject.getBoolean("show_coupon"));
                    orderDtlCancel.setVisibility(jsonObject.getBoolean("show_cancel") ? View.VISIBLE : View.GONE);
                    orderDtlCancel.setClickable(jsonObject.getBoolean("show_cancel"));
                    // The whole action row is hidden when none of the four buttons is visible.
                    orderDtlDeal.setVisibility(orderDtlConfirm.getVisibility() == View.VISIBLE ||
                            orderDtlVoucher.getVisibility() == View.VISIBLE ||
                            orderDtlUseCoupon.getVisibility() == View.VISIBLE ||
                            orderDtlCancel.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
                    setHelper();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                break;
            case 2:
                onShowToast(R.string.order_detail_confirm_receive_success);
                // Reloads the order so the status and buttons reflect the change, then posts the
                // refresh action string on the default EventBus for any subscribers that list
                // orders.
                getOrderInfo();
                EventBus.getDefault().post("com.app.android.concentrated.transportation.ACTION_ORDER_LIST_REFRESH");
                break;
            case 3:
                onShowToast(R.string.order_detail_cancel_success);
                getOrderInfo();
                EventBus.getDefault().post("com.app.android.concentrated.transportation.ACTION_ORDER_LIST_REFRESH");
                break;
        }
    }

    private void setHelper() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) orderDtlHelper.getLayoutParams();
        // The spacer's weight shrinks as more buttons show: one button gives weight 2, two give 1,
        // three give 0.5, and four hide the spacer. With zero buttons nothing changes here, but
        // the row itself is already GONE.
        switch (getVisiblySum()) {
            case 1:
                params.weight = 2;
                orderDtlHelper.setLayoutParams(params);
                orderDtlHelper.setVisibility(View.VISIBLE);
                break;
            case 2:
                params.weight = 1;
                orderDtlHelper.setLayoutParams(params);
                orderDtlHelper.setVisibility(View.VISIBLE);
                break;
            case 3:
                params.weight = 0.5f;
                orderDtlHelper.setLayoutParams(params);
                orderDtlHelper.setVisibility(View.VISIBLE);
                break;
            case 4:
                orderDtlHelper.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Counts the four action buttons whose visibility is VISIBLE, giving a value from 0 to 4.
     */
    private int getVisiblySum() {
        int sum = 0;
        if (orderDtlConfirm.getVisibility() == View.VISIBLE)
            sum++;
        if (orderDtlVoucher.getVisibility() == View.VISIBLE)
            sum++;
        if (orderDtlUseCoupon.getVisibility() == View.VISIBLE)
            sum++;
        if (orderDtlCancel.getVisibility() == View.VISIBLE)
            sum++;
        return sum;
    }

    @Override
    public void onReqFailure(boolean isExpired, String desc) {
        // An expired session goes to infoExpired and shows no warning text.
        if (isExpired) {
            infoExpired();
            return;
        }
        showWarming(desc);
    }

    @Override
    public void onReqFinish() {
        // Runs after every request, success or failure, so it closes both the wait dialog and a
        // pull-to-refresh in progress.
        hideLoading();
        orderDtlRefresh.finishRefresh();
        // Only the first finished request plays the exit animation on the loading overlay. Its end
        // sets the tag to "init", so later finishes skip this block.
        if (orderDtlLoading.getTag() == null) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation_view_exit);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    orderDtlLoading.setVisibility(View.GONE);
                    orderDtlLoading.setTag("init");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            orderDtlLoading.startAnimation(animation);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly instead of using the default back handling; other
        // keys go to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the request manager and clears the field so nothing keeps a reference to it
        // after destruction.
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        ExitApp.getInstance().remove(this);
    }
}
