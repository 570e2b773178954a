/*
 * Lists the account's available coupons for one order and applies the coupon the user confirms.
 * The order code and total arrive as intent extras, and the total is compared with each coupon's
 * condition to mark it usable. Usable coupons are then sorted ahead of the rest. The list request
 * and the apply request both go through one shared RequestManager, so reqIndex records which one
 * is in flight and onReqSuccess branches on it. Applying a coupon shows a toast and closes the
 * screen, while tapping an unusable coupon only shows a warning.
 */
package com.app.android.concentrated.transportation.views.activities.party;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.beans.CouponBean;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyCommonRefreshLayout;
import com.app.android.concentrated.transportation.views.widgets.MyFakeBoldTextView;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPrompt;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.DensityUtil;

public class ActivityUseCoupon extends ActivityBase implements NetworkRequestCallBack {

    private ListView refreshList;
    private MyCommonRefreshLayout refreshView;

    private PopupPrompt confirm;
    private RequestManager manager;
    /**
     * Set to 1 for the coupon list request and 2 for the apply request, just before each request
     * is sent, so only the most recent request's kind is remembered.
     */
    private int reqIndex;
    /**
     * Filled only by list responses, sorted with usable coupons first, and read directly by the
     * adapter.
     */
    private final List<CouponBean> COUPON_LIST = new ArrayList<>();

    private void bindView() {
        MyFakeBoldTextView refreshTitle = findViewById(R.id.refreshTitle);
        refreshTitle.setText(R.string.order_detail_use_coupon);
        refreshView = findViewById(R.id.refreshView);
        refreshList = findViewById(R.id.refreshList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refresh);
        ExitApp.getInstance().addActivity(this);
        AppUtils.setColor(this);
        onFitStatusText(true);
        bindView();
        initiate();
    }

    private void initiate() {
        refreshList.setAdapter(adapter);
        // Only coupons marked usable open the confirmation; the listener is replaced on every tap,
        // so the shared prompt applies the coupon at the current position rather than one tapped
        // earlier.
        refreshList.setOnItemClickListener((parent, view, position, id) -> {
            if (COUPON_LIST.get(position).isUsable()) {
                if (confirm == null) {
                    confirm = new PopupPrompt(ActivityUseCoupon.this, R.style.DarkDialog);
                }
                confirm.setOnPromptClickListener(accept -> {
                    if (accept) useCoupon(COUPON_LIST.get(position).getId());
                });
                confirm.setContent("是否使用该优惠券？");
                confirm.show();
            } else
                showWarming("您選擇的優惠券需要滿" + AppUtils.formatMoney(COUPON_LIST.get(position).getCondition()) + "才能使用哦，當前訂單總金額為" + getIntent().getStringExtra("ORDER_TOTAL") + "，不滿足使用條件哦~");
        });
        // The list request carries no page number, so load-more is turned off and only
        // pull-to-refresh reloads the list.
        refreshView.setEnableLoadMore(false);
        refreshView.setOnRefreshListener(refreshLayout -> getCoupons());
        onShowLoading();
        getCoupons();
    }

    private void getCoupons() {
        if (manager == null) manager = new RequestManager(this, this);
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "order/getAvailableCouponLists");
        params.put("token", getToken());
        manager.addReqParams(params);
        // Marks the pending request as a list load so onReqSuccess parses the response as a coupon
        // array.
        reqIndex = 1;
        manager.request();
    }

    private void useCoupon(String id) {
        if (manager == null) manager = new RequestManager(this, this);
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "order/useCoupon");
        params.put("token", getToken());
        params.put("code", getIntent().getStringExtra("ORDER_CODE"));
        params.put("customer_coupon_id", id);
        manager.addReqParams(params);
        // Marks the pending request as an apply, so its success closes the screen instead of being
        // parsed as a coupon list.
        reqIndex = 2;
        manager.request();
    }

    @Override
    public void onReqSuccess(String response) {
        if (reqIndex == 1) {
            String total = getIntent().getStringExtra("ORDER_TOTAL");
            JsonArray data = JsonParser.parseString(response).getAsJsonArray();
            Gson gson = new Gson();
            // Each list result replaces the previous one, so a refresh does not duplicate coupons.
            COUPON_LIST.clear();
            for (JsonElement element : data) {
                CouponBean bean = gson.fromJson(element, CouponBean.class);
                // A coupon is usable when the order total is at least its condition: total "100"
                // with condition 100 is usable, and with condition 120 it is not. When the total
                // extra is not numeric, setUsable is skipped and the flag keeps whatever the
                // parsed bean holds.
                if (AppUtils.isNumeric(total)) bean.setUsable(Double.parseDouble(total) >= bean.getCondition());
                COUPON_LIST.add(bean);
            }
            sort();
            adapter.notifyDataSetChanged();
            if (COUPON_LIST.size() == 0) onShowNone();
            else onHideNone();
        } else {
            Toast.makeText(getApplicationContext(), R.string.order_detail_use_coupon_success, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void sort() {
        // Moves usable coupons ahead of unusable ones and treats every other pair as equal;
        // List.sort is stable, so each group keeps the server's order, and [X no, A yes, Y no, B
        // yes] becomes [A, B, X, Y].
        COUPON_LIST.sort((o1, o2) -> {
            boolean first = o1.isUsable();
            boolean next = o2.isUsable();
            if (first ^ next)
                return first? -1: 1;
            return 0;
        });
    }

    @Override
    public void onReqFailure(boolean expired, String failureStr) {
        if (expired) infoExpired();
        else showWarming(failureStr);
    }

    @Override
    public void onReqFinish() {
        // Called for either request kind, it ends both the initial loading view and any
        // pull-to-refresh.
        onHideLoading();
        refreshView.finishRefresh();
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
        if (manager != null) { //销毁网络请求管理器
            manager.destroy();
            manager = null;
        }
        ExitApp.getInstance().remove(this);
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return COUPON_LIST.size();
        }

        @Override
        public Object getItem(int position) {
            return COUPON_LIST.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CouponHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ActivityUseCoupon.this).inflate(R.layout.item_coupon, parent, false);
                holder = new CouponHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CouponHolder) convertView.getTag();
                holder.initiate(); //初始化视图
            }
            // The mask image shows whether the coupon is usable, and the text colors are reset to
            // white on every bind.
            if (COUPON_LIST.get(position).isUsable())
                Glide.with(getApplicationContext()).load(R.drawable.drawable_coupon_able).into(holder.couponMask);
            else
                Glide.with(getApplicationContext()).load(R.drawable.drawable_coupon_unable).into(holder.couponMask);
            holder.couponName.setTextColor(Color.WHITE);
            holder.couponTip.setTextColor(Color.WHITE);
            holder.couponSum.setTextColor(Color.WHITE);
            holder.couponDeadline.setTextColor(Color.WHITE);
            // AppUtils.getDesc builds the title from the name and the condition; the deadline line
            // puts a fixed label before the expiry date.
            holder.couponName.setText(AppUtils.getDesc(COUPON_LIST.get(position).getName(), COUPON_LIST.get(position).getCondition()));
            holder.setCouponSum(COUPON_LIST.get(position));
            holder.couponDeadline.setText(AppUtils.mosaicString("使用期限：", COUPON_LIST.get(position).getExpire_date()));
            return convertView;
        }
    };

    private static class CouponHolder {
        private ImageView couponMask;
        private final MyFakeBoldTextView couponTip;
        private final TextView couponName;
        private final MyFakeBoldTextView couponSum;
        private final TextView couponDeadline;

        CouponHolder(View view) {
            couponMask = view.findViewById(R.id.couponMask);
            couponTip = view.findViewById(R.id.couponTip);
            couponName = view.findViewById(R.id.couponName);
            couponSum = view.findViewById(R.id.couponSum);
            couponDeadline = view.findViewById(R.id.couponDeadline);
            // Sizes the mask to the screen width less 24dp at a 690:213 ratio using integer
            // division; a 1080px-wide screen at density 3 gives width 1008 and height 1008*213/690
            // = 311.
            int width = DensityUtil.getScreenWidth() - DensityUtil.dip2px(24);
            int height = width * 213 / 690;
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, height);
            couponMask.setLayoutParams(params);
        }

        /**
         * Type 1 shows the fixed amount with one suffix; any other type shows the discount with a
         * different suffix.
         */
        public void setCouponSum(CouponBean bean) {
            if (bean.getType() == 1) couponSum.setText(AppUtils.mosaicString(bean.getAmount(), "元優惠券"));
            else couponSum.setText(AppUtils.mosaicString(bean.getDiscount(), "折優惠券"));
        }

        /**
         * Clears a recycled row, including the mask drawable, before getView binds the new coupon.
         */
        void initiate() {
            couponName.setText(null);
            couponSum.setText(null);
            couponDeadline.setText(null);
            couponMask.setImageDrawable(null);
        }
    }
}
