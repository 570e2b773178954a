/*
 * Lays out the goods of an order as vertical rows rebuilt from two JSON arrays. Each parcel
 * becomes three label/value rows made by MyOrderDtlInfoView.addRow. Each product becomes a
 * thumbnail with three lines of text. The setters only store the arrays; nothing changes on screen
 * until notifyDataSetChanged clears all children and rebuilds them. Dividers separate entries but
 * never come before the first child.
 */
package com.app.android.concentrated.transportation.views.widgets.order;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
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
 * Goods block of the order detail: the parcels of the order, then the mall products. Callers
 * reset, set both arrays, then call notifyDataSetChanged to rebuild the rows.
 */
public class MyOrderDetailPackageView extends LinearLayout {

    /**
     * Both arrays start empty, so notifyDataSetChanged works before any setter runs. The setters
     * need non-null arrays because length() is called on them.
     */
    private JSONArray packages = new JSONArray();
    private JSONArray products = new JSONArray();

    public MyOrderDetailPackageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Clears only the stored arrays. The rows on screen stay until notifyDataSetChanged runs.
     */
    public void reset() {
        packages = new JSONArray();
        products = new JSONArray();
    }

    public void setPackGoods(JSONArray packages) {
        this.packages = packages;
    }

    public void setProductGoods(JSONArray products) {
        this.products = products;
    }

    /**
     * Each call rebuilds everything, so calling it twice does not duplicate rows.
     */
    public void notifyDataSetChanged() {
        removeAllViews();
        for (int i = 0; i < packages.length(); i++) {
            JSONObject pack = packages.optJSONObject(i);
            // Entries that are not objects are skipped before a divider is added, so they leave no
            // empty gap.
            if (pack == null)
                continue;
            // With one parcel and two products, the children are 3 parcel rows, line, product,
            // line, product. The rows inside a parcel have no lines between them.
            addDivider();
            // A missing key shows as an empty value, because optString returns "" for it.
            MyOrderDtlInfoView.addRow(this, "快遞單號", pack.optString("number"));
            MyOrderDtlInfoView.addRow(this, "快遞公司", pack.optString("express_name"));
            MyOrderDtlInfoView.addRow(this, "物品", pack.optString("goods_name"));
        }
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product == null)
                continue;
            addDivider();
            addProduct(product);
        }
    }

    // a 1px line between entries (none above the first)
    private void addDivider() {
        // The check looks at the children already added. So whichever entry comes first, parcel or
        // product, gets no line above it.
        if (getChildCount() == 0)
            return;
        View line = new View(getContext());
        line.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorDivider));
        // The height of 1 is in pixels, not dp, so the line stays one pixel thick on any screen
        // density.
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
    }

    // image | name, 單價 x 數量, 小計
    private void addProduct(JSONObject product) {
        Context context = getContext();
        int pad = DensityUtil.dip2px(15);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setPadding(pad, DensityUtil.dip2px(10), pad, DensityUtil.dip2px(10));
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int size = DensityUtil.dip2px(60);
        row.addView(image, new LayoutParams(size, size));
        // An empty URL skips Glide and leaves the image view blank. The application context binds
        // the load to the app's lifecycle rather than to a screen.
        if (!product.optString("image").isEmpty())
            Glide.with(context.getApplicationContext()).load(product.optString("image")).into(image);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Width 0 with weight 1 lets the text column fill what the 60dp image and its 10dp margin
        // leave over.
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = DensityUtil.dip2px(10);
        row.addView(texts, params);
        TextView name = addText(texts, product.optString("name"), R.color.colorText);
        name.setMaxLines(2);
        // Price, quantity and total are shown as the server's strings. For example, price 12.5 and
        // quantity 2 show "單價：12.5 x 2"; nothing is computed here.
        addText(texts, "單價：" + product.optString("price") + " x " + product.optString("quantity"), R.color.colorTextGray);
        addText(texts, "小計：" + product.optString("total"), R.color.colorOrange);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds one 14sp line in the given colour resource to parent and returns it, so a caller can
     * adjust it further, as the name line does with setMaxLines.
     */
    private TextView addText(LinearLayout parent, String text, int colorRes) {
        TextView view = new TextView(getContext());
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        view.setText(text);
        parent.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return view;
    }
}
