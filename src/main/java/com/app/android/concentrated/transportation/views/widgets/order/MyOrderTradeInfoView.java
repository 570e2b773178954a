/*
 * Shows the amounts of an order as label/value rows made by MyOrderDtlInfoView.addRow, and
 * rebuilds them all on each setData call. The rows are the subtotal entries in array order, then a
 * total row with its value in orange, then a voucher row with a thumbnail when a voucher URL
 * exists. A tap on the voucher row passes its URL to the stored listener.
 */
package com.app.android.concentrated.transportation.views.widgets.order;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.app.android.concentrated.transportation.R;
import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.util.DensityUtil;

/**
 * Amounts block of the order detail: the subtotal rows, the total and, once uploaded, the
 * payment voucher.
 */
public class MyOrderTradeInfoView extends LinearLayout {

    /**
     * The listener is read at tap time, so one set after setData still receives taps.
     */
    private OnOrderDetailCheckPaymentVoucherListener listener;

    public MyOrderTradeInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnOrderDetailCheckPaymentVoucherListener(OnOrderDetailCheckPaymentVoucherListener l) {
        listener = l;
    }

    /**
     * Replaces the rows: one per subtotal entry, then 合計, then the voucher row when the order
     * has a transfer_voucher URL.
     */
    public void setData(JSONObject order, JSONArray subtotal) {
        // Clearing first makes repeated setData calls replace the rows instead of appending to
        // them.
        removeAllViews();
        for (int i = 0; i < subtotal.length(); i++) {
            JSONObject item = subtotal.optJSONObject(i);
            // Null or non-object subtotal entries are skipped. Each remaining entry shows its name
            // and amount as the server sent them.
            if (item != null)
                MyOrderDtlInfoView.addRow(this, item.optString("name"), item.optString("amount"));
        }
        // addRow adds the label first, so child 1 of the returned row is the value TextView that
        // the next line recolours.
        LinearLayout totalRow = MyOrderDtlInfoView.addRow(this, "合計", order.optString("total"));
        ((TextView) totalRow.getChildAt(1)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorOrange));
        String voucher = order.optString("transfer_voucher");
        // optString gives "" for a missing transfer_voucher, so the voucher row appears only when
        // the URL is not empty.
        if (!voucher.isEmpty()) {
            // 支付憑證 | 查看 [thumbnail]; a tap on the row opens the image
            LinearLayout row = MyOrderDtlInfoView.addRow(this, "支付憑證", "查看");
            ((TextView) row.getChildAt(1)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme));
            ImageView thumb = new ImageView(getContext());
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int size = DensityUtil.dip2px(36);
            LayoutParams params = new LayoutParams(size, size);
            params.leftMargin = DensityUtil.dip2px(8);
            // The thumbnail becomes the row's third child, after the value view, so it sits to the
            // right of 查看.
            row.addView(thumb, params);
            Glide.with(getContext().getApplicationContext()).load(voucher).into(thumb);
            row.setTag("voucher");
            // The lambda captures the URL from this call, so each rebuild attaches the current
            // voucher.
            row.setOnClickListener(v -> {
                if (listener != null)
                    listener.onCheckPaymentVoucher(voucher);
            });
        }
    }

    public interface OnOrderDetailCheckPaymentVoucherListener {
        void onCheckPaymentVoucher(String url);
    }
}
