package com.app.android.concentrated.transportation.views.widgets.order;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.app.android.concentrated.transportation.R;

import org.json.JSONObject;
import org.xutils.common.util.DensityUtil;

/**
 * Order info block of the order detail: one "label / value" row per field.
 */
public class MyOrderDtlInfoView extends LinearLayout {

    public MyOrderDtlInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Rebuilds the rows from an order/getInfo reply. Site conditions and remarks show only when
     * they are not empty.
     */
    public void setData(JSONObject order) {
        removeAllViews();
        addRow(this, "訂單編號", order.optString("code"));
        addRow(this, "配送方式", order.optString("delivery_name"));
        addRow(this, "配送日期", order.optString("estimate_receive_date"));
        if (!order.optString("environment_name").isEmpty())
            addRow(this, "現場環境", order.optString("environment_name"));
        addRow(this, "支付方式", order.optString("payment_text"));
        addRow(this, "安裝服務", order.optString("install_text"));
        if (!order.optString("remarks").isEmpty())
            addRow(this, "訂單備註", order.optString("remarks"));
    }

    /**
     * Appends a horizontal row with a grey label on the left and the value right-aligned, and
     * returns the row. Shared by the order views of this package.
     */
    static LinearLayout addRow(ViewGroup parent, String label, String value) {
        Context context = parent.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(DensityUtil.dip2px(15), DensityUtil.dip2px(8), DensityUtil.dip2px(15), DensityUtil.dip2px(8));
        TextView labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelView.setTextColor(ContextCompat.getColor(context, R.color.colorTextGray));
        labelView.setText(label);
        row.addView(labelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TextView valueView = new TextView(context);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        valueView.setTextColor(ContextCompat.getColor(context, R.color.colorText));
        valueView.setGravity(Gravity.END);
        valueView.setText(value);
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = DensityUtil.dip2px(15);
        row.addView(valueView, params);
        parent.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }
}
