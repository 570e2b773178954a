/*
 * Shows one product's detail screen and lets the user place a local order for it. getDetail sends
 * a "product/getInfo" request for the id in the "MALL_DETAIL_ID" intent extra, and onReqSuccess
 * fills in the name, summary, price, banner images, attribute list and HTML description. The
 * quantity field and the +/- buttons keep `quantity` in step, and calculate() then redraws the
 * total from `price`. mallOrder checks login and a non-zero quantity, then shows a reusable
 * confirm popup. On confirmation, saveConfirm writes the order as a JSON string into SQLite.
 */
package com.app.android.concentrated.transportation.views.activities.party;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.beans.NameIdBean;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.models.utils.sqlite.SQLiteUtils;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.account.ActivityLogin;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyCommonRefreshLayout;
import com.app.android.concentrated.transportation.views.widgets.MyFakeBoldTextView;
import com.app.android.concentrated.transportation.views.widgets.MyX5WebView;
import com.app.android.concentrated.transportation.views.widgets.adapterview.MyListView;
import com.app.android.concentrated.transportation.views.widgets.edittext.MyEditTextView;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPrompt;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lany.banner.BannerAdapter;
import com.lany.banner.BannerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.DensityUtil;
import org.xutils.x;

public class ActivityMallDetail extends ActivityBase implements NetworkRequestCallBack {

    private MyCommonRefreshLayout mallDtlRefresh;
    private BannerView mallDtlPicture;
    private MyFakeBoldTextView mallDtlName;
    private TextView mallDtlSummary;
    private MyFakeBoldTextView mallDtlPrice;
    private MyEditTextView mallDtlQty;
    private MyListView mallDtlAttrs;
    private MyX5WebView mallDtlDesc;
    private TextView mallDtlTotal;
    private RequestManager manager;
    /**
     * Image URLs from the latest successful response. The list is cleared and refilled on each
     * response, and its first entry becomes the order's image.
     */
    private ArrayList<String> BANNER_LIST = new ArrayList<>();
    /**
     * Backs `adapter`; it stays empty until a response with attributes arrives.
     */
    private ArrayList<NameIdBean> ATTRS_LIST = new ArrayList<>();
    private PopupPrompt confirm;
    private SQLiteUtils sqLiteUtils;
    /**
     * Unit price; it stays 0 until a response carries a numeric price, so the total shows 0 until
     * then.
     */
    private double price;
    /**
     * Starts at 1 and is set to 0 when the quantity text is empty; the decrement button never
     * takes it below 0.
     */
    private int quantity = 1;

    /**
     * Must run after setContentView and before initiate, which uses these fields.
     */
    private void bindView() {
        mallDtlRefresh = findViewById(R.id.mallDtlRefresh);
        mallDtlPicture = findViewById(R.id.mallDtlPicture);

        mallDtlName = findViewById(R.id.mallDtlName);
        mallDtlSummary = findViewById(R.id.mallDtlSummary);
        mallDtlPrice = findViewById(R.id.mallDtlPrice);
        mallDtlQty = findViewById(R.id.mallDtlQty);

        mallDtlAttrs = findViewById(R.id.mallDtlAttrs);
        mallDtlDesc = findViewById(R.id.mallDtlDesc);
        mallDtlTotal = findViewById(R.id.mallDtlTotal);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_detail);

        ExitApp.getInstance().addActivity(this);

        AppUtils.setColor(this);
        onFitStatusText(true);
        bindView();
        initiate();
    }

    private void initiate() {
        //  refresh
        mallDtlRefresh.setOnRefreshListener(refreshLayout -> getDetail());
        //  picture
        LinearLayout.LayoutParams pictureParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.getScreenHeight() / 16 * 7);
        mallDtlPicture.setLayoutParams(pictureParams);
        //  attribute
        mallDtlAttrs.setAdapter(adapter);
        //  content
        mallDtlDesc.addJavascriptInterface(new ContentEventInterface(), "ContentEvent");
        mallDtlDesc.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        //  quantity
        mallDtlQty.setOnTextChangeListener(s -> {
            if (s.length() == 0)
                quantity = 0;
            else
                quantity = Integer.parseInt(s);
            calculate();
        });

        // The loading indicator shown here is hidden in onReqFinish.
        onShowLoading();
        getDetail();
    }

    //  java调用js
    private void injectClick(WebView webView) {
        String click = "javascript:(function(){" +
                "var imgs=document.getElementsByTagName(\"img\");" +
                "for(var i=0;i<imgs.length;i++){" +
                "imgs[i].onclick=function(){" +
                "window.ContentEvent.openImage(this.src);" +
                "}" +
                "}" +
                "})()";
        webView.loadUrl(click);
    }

    //  调整页面内容大小
    private void resizeParams(float height) {
        // Width is the full screen width in pixels, and the page height is scaled by density: 300
        // at density 3.0 gives 900 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, (int) (height * getResources().getDisplayMetrics().density));
        mallDtlDesc.setLayoutParams(params);
    }

    public class ContentEventInterface {
        @JavascriptInterface
        public void resizeIntroduce(final float height) {
            runOnUiThread(() -> resizeParams(height));
        }

        @JavascriptInterface
        public void openImage(String picUrl) {
        }
    }

    /**
     * Takes a View so it fits the onClick handler signature.
     */
    public void mallDtlQtyAdd(View view) {
        ++quantity;
        mallDtlQty.setText(String.valueOf(quantity));
        calculate();
    }

    public void mallDtlQtyCut(View view) {
        // Floors at 0: from 1 it goes to 0, and from 0 it stays at 0.
        --quantity;
        if (quantity < 0)
            quantity = 0;
        mallDtlQty.setText(String.valueOf(quantity));
        calculate();
    }

    public void mallOrder(View view) {

        // Without a login, the user is sent to the login screen using the inherited `intent` and
        // no order is started.
        if (!hadLogin()) {
            Toast.makeText(x.app(), R.string.app_no_login, Toast.LENGTH_SHORT).show();
            intent.setClass(this, ActivityLogin.class);
            startActivity(intent);
            return;
        }

        // A zero quantity shows a warning and the confirm dialog never appears.
        if (quantity == 0) {
            showWarming("購買數量需要大於0哦~");
            return;
        }

        // The popup is built once and reused, but its content is reset on every call, so it shows
        // the current name, quantity and total.
        if (confirm == null) {
            confirm = new PopupPrompt(this, R.style.DarkDialog);
            confirm.setTitle("信息確認");
            // Only a positive answer saves the order.
            confirm.setOnPromptClickListener(sure -> {
                if (sure)
                    saveConfirm();
            });
        }
        confirm.setContent(getConfirm());
        confirm.show();
    }

    /**
     * Builds three lines from the on-screen name, the entered quantity text and the displayed
     * total.
     */
    private String getConfirm() {
        return "商品名称：" + mallDtlName.getText().toString()
                + "\n購買數量：" + mallDtlQty.getTextEnter()
                + "\n費用總計：" + mallDtlTotal.getText().toString();
    }

    /**
     * Builds the order from the on-screen text rather than the `quantity` field, and creates the
     * SQLite helper on first use.
     */
    private void saveConfirm() {

        if (sqLiteUtils == null)
            sqLiteUtils = new SQLiteUtils(getApplicationContext());

        try {
            JSONObject object = new JSONObject();
            object.put("id", getIntent().getStringExtra("MALL_DETAIL_ID"));
            // Joins the product id with the current millis, so repeated orders of one product get
            // distinct keys: id "42" at 1000 ms gives "42_1000".
            object.put("mall_pack_id", getIntent().getStringExtra("MALL_DETAIL_ID") + "_" + System.currentTimeMillis());
            object.put("name", mallDtlName.getText().toString());
            object.put("quantity", mallDtlQty.getTextEnter());
            object.put("total", mallDtlTotal.getText().toString());
            object.put("insert_date", AppUtils.yyyy_MM_dd_HH_mm_ss.format(new Date()));
            // Uses the first banner URL, or an empty string when no images have loaded.
            object.put("image", BANNER_LIST.isEmpty() ? "" : BANNER_LIST.get(0));
            object.put("cargo", false);

            sqLiteUtils.insertData(object.toString());

            showWarming(R.string.mall_detail_order_success);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void calculate() {
        // Total = unit price × quantity, formatted by AppUtils.formatMoney: 12.5 × 3 gives 37.5.
        mallDtlTotal.setText(AppUtils.formatMoney(price * quantity));
    }

    private void getDetail() {

        // The manager is created once and reused by every refresh.
        if (manager == null)
            manager = new RequestManager(this, this);

        // SignUtil supplies the base parameter map, and the action, token and product id are added
        // to it.
        Map<String, Object> paramsMap = SignUtil.getRequestParams();
        paramsMap.put("action", "product/getInfo");
        paramsMap.put("token", getToken());
        paramsMap.put("id", getIntent().getStringExtra("MALL_DETAIL_ID"));

        manager.addReqParams(paramsMap);
        manager.request();
    }

    @Override
    public void onReqSuccess(final String response) {
        try {
            JSONObject object = new JSONObject(response);
            mallDtlName.setText(object.getString("name"));
            mallDtlSummary.setText(object.getString("summary"));
            // The description is wrapped by getHtmlData and loaded with a null base URL.
            mallDtlDesc.loadDataWithBaseURL(null, getHtmlData(object.getString("description")), "text/html", "utf-8", null);

            // The price text is shown as given. Only a numeric value updates `price` and the
            // total; otherwise the earlier price stays in use.
            String price = object.getString("price");
            if (AppUtils.isNumeric(price)) {
                this.price = Double.parseDouble(price);
                calculate();
            }
            mallDtlPrice.setText(price);

            // "images" holds a JSON array encoded as a string, so it is re-parsed with Gson and
            // each element is read as a String.
            JsonArray imagesArr = JsonParser.parseString(object.getString("images")).getAsJsonArray();
            Gson gson = new Gson();
            BANNER_LIST.clear();
            for (JsonElement jsonElement : imagesArr) {
                String imgValue = gson.fromJson(jsonElement, String.class);
                BANNER_LIST.add(imgValue);
            }

            // A new BannerAdapter is set over the refilled list on each response.
            mallDtlPicture.setAdapter(new BannerAdapter<String>(BANNER_LIST) {
                @Override
                public void bindImage(ImageView imageView, String url) {
                    Glide.with(x.app())
                            .load(url)
                            .into(imageView);
                }

                @Override
                public void bindTitle(TextView textView, String url) {
                }

                @Override
                public void onItemClicked(int postion, String url) {
                }
            });

            // "attributes" is likewise a string-encoded array, whose elements map to NameIdBean
            // name/value pairs.
            JsonArray attribArr = JsonParser.parseString(object.getString("attributes")).getAsJsonArray();
            ATTRS_LIST.clear();
            for (JsonElement jsonElement : attribArr) {
                NameIdBean bean = gson.fromJson(jsonElement, NameIdBean.class);
                ATTRS_LIST.add(bean);
            }
            // The list view is told to redraw its rows after the list is refilled.
            adapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String getHtmlData(String bodyHTML) {
        // The viewport meta and the img rule make body images scale down to the screen width.
        String head = "<html> \n" +
                "<head> \n" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> " +
                "<style type=\"text/css\" rel=\"sytlesheet\"> \n" +
                "img{max-width: 100%; width:auto; height:auto; * {color:#ffffff;};}" +
                "</style> \n" +
                "</head> \n" +
                "<body>";
        String end = "</body> \n" +
                "</html>";

        return head + bodyHTML + end;
    }

    @Override
    public void onReqFailure(boolean expired, String errDesc) {
        if (expired) {
            infoExpired();
        } else {
            showWarming(errDesc);
        }
    }

    @Override
    public void onReqFinish() {
        // Undoes both the loading indicator from initiate and the pull-to-refresh animation.
        onHideLoading();
        mallDtlRefresh.finishRefresh();
    }

    /**
     * Builds one row per attribute, with a divider below every row except the last.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return ATTRS_LIST.size();
        }

        @Override
        public Object getItem(int position) {
            return ATTRS_LIST.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MallDetailHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ActivityMallDetail.this).inflate(R.layout.item_mall_detail_attr, parent, false);
                holder = new MallDetailHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MallDetailHolder) convertView.getTag();
                // A recycled row is cleared before it is rebound.
                holder.initiate();
            }

            holder.mallDtlAttrKey.setText(ATTRS_LIST.get(position).getName());
            holder.mallDtlAttrValue.setText(ATTRS_LIST.get(position).getValue());
            // With 3 attributes, rows 0 and 1 show the divider and row 2 hides it.
            holder.mallDtlAttrDivider.setVisibility(ATTRS_LIST.size() - 1 == position ? View.GONE : View.VISIBLE);

            return convertView;
        }
    };

    /**
     * Caches the key, value and divider views of one attribute row.
     */
    private static class MallDetailHolder {
        private TextView mallDtlAttrKey;
        private TextView mallDtlAttrValue;
        private View mallDtlAttrDivider;

        MallDetailHolder(View view) {
            mallDtlAttrKey = view.findViewById(R.id.mallDtlAttrKey);
            mallDtlAttrValue = view.findViewById(R.id.mallDtlAttrValue);
            mallDtlAttrDivider = view.findViewById(R.id.mallDtlAttrDivider);
        }

        void initiate() {
            mallDtlAttrKey.setText(null);
            mallDtlAttrValue.setText(null);
            mallDtlAttrDivider.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key press finishes the screen and consumes the event; other keys go to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;
                default:
                    break;
            }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the request manager and unregisters from ExitApp, pairing with addActivity in
        // onCreate.
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        ExitApp.getInstance().remove(this);
    }

}
