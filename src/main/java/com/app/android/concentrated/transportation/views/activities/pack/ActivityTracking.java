/*
 * Looks up an order's shipping progress by its code. The user types a code and triggers
 * trackingSearch, which sends one order/queryOrderByCode request. While the request runs, the
 * search button is swapped for a spinner, and onReqFinish restores it. A successful reply fills a
 * summary panel and replaces TRACK_INFO, which the inline adapter renders as a history list
 * through recycled row holders; clearing the code field hides the panel.
 */
package com.app.android.concentrated.transportation.views.activities.pack;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.beans.TrackInfoBean;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyMultiLineTextView;
import com.app.android.concentrated.transportation.views.widgets.MyToast;
import com.app.android.concentrated.transportation.views.widgets.adapterview.MyListView;
import com.app.android.concentrated.transportation.views.widgets.edittext.MyEditText;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.DensityUtil;

/**
 * Only one request type is sent, so every reply that reaches onReqSuccess is a tracking result.
 */
public class ActivityTracking extends ActivityBase implements NetworkRequestCallBack {
    private ImageView trackingBanner;
    private MyEditText trackingCode;
    private MyListView trackInfoList;
    private LinearLayout trackingCan;
    private TextView trackOrderStatus, trackDeliveryWay,
            trackDeliveryDate, trackSum, trackingSearch;
    private ProgressBar trackingSearchLoad;
    private RequestManager manager;
    private Animation viewEnter;
    private LinearLayout trackInfoEmpty;
    /**
     * Backing list for the adapter; it is replaced on each successful search and read by getView
     * on every render.
     */
    private ArrayList<TrackInfoBean> TRACK_INFO = new ArrayList<>();
    /**
     * BaseAdapter over TRACK_INFO that uses each position as the item ID.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return TRACK_INFO.size();
        }

        @Override
        public Object getItem(int i) {
            return TRACK_INFO.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TrackInfoHolder holder;
            if (view == null) {
                view = LayoutInflater.from(ActivityTracking.this).inflate(R.layout.item_track_info, viewGroup, false);
                holder = new TrackInfoHolder(view);
                view.setTag(holder);
            } else {
                holder = (TrackInfoHolder) view.getTag();
                holder.initiate();
            }
            holder.trackInfo.setText(TRACK_INFO.get(i).getText());
            holder.trackInfoDate.setText(AppUtils.dateTimeToDate(TRACK_INFO.get(i).getDate()));
            holder.trackInfoTime.setText(AppUtils.dateTimeToTime(TRACK_INFO.get(i).getDate()));
            // The connector line is hidden on the last row only: with 3 entries, rows 0 and 1 show
            // it and row 2 hides it.
            holder.trackInfoLine.setVisibility(TRACK_INFO.size() - 1 == i ? View.GONE : View.VISIBLE);
            return view;
        }
    };

    /**
     * Caches a row's views so recycled rows skip findViewById.
     */
    private static class TrackInfoHolder {
        private TextView trackInfoTime, trackInfoDate;
        private MyMultiLineTextView trackInfo;
        private View trackInfoLine;

        TrackInfoHolder(View root) {
            trackInfoTime = root.findViewById(R.id.trackInfoTime);
            trackInfoDate = root.findViewById(R.id.trackInfoDate);
            trackInfo = root.findViewById(R.id.trackInfo);
            trackInfoLine = root.findViewById(R.id.trackInfoLine);
        }

        /**
         * Blanks a recycled row so that values from its previous position cannot show through.
         */
        void initiate() {
            trackInfoTime.setText(null);
            trackInfoDate.setText(null);
            trackInfo.setText(null);
            trackInfoLine.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking);
        ExitApp.getInstance().addActivity(this);
        AppUtils.setColor(this);
        onFitStatusText(true);
        bindView();
        initiate();
    }

    private void bindView() {
        trackingBanner = findViewById(R.id.trackingBanner);
        trackingCode = findViewById(R.id.trackingCode);
        trackInfoList = findViewById(R.id.trackInfoList);
        trackingCan = findViewById(R.id.trackingCan);
        trackOrderStatus = findViewById(R.id.trackOrderStatus);
        trackDeliveryWay = findViewById(R.id.trackDeliveryWay);
        trackDeliveryDate = findViewById(R.id.trackDeliveryDate);
        trackSum = findViewById(R.id.trackSum);
        trackInfoEmpty = findViewById(R.id.trackInfoEmpty);
        trackingSearch = findViewById(R.id.trackingSearch);
        trackingSearchLoad = findViewById(R.id.trackingSearchLoad);
    }

    /**
     * Loads the entry animation that is replayed each time results appear, sizes the banner and
     * attaches the adapter.
     */
    private void initiate() {
        viewEnter = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.animation_view_enter);
        // Banner keeps the 1125x240 image ratio
        int bannerHeight = DensityUtil.getScreenWidth() * 240 / 1125;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bannerHeight);
        trackingBanner.setLayoutParams(params);
        Glide.with(getApplicationContext()).load(R.drawable.drawable_tracking_banner).into(trackingBanner);

        trackInfoList.setAdapter(adapter);

        // Emptying the code field hides the result panel. Typing a different code leaves the old
        // result visible until the next search.
        trackingCode.setOnTextChangeListener(result -> {
            if (result.length() == 0) {
                trackingCan.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Rejects an empty code with a toast; otherwise creates the manager on first use and sends the
     * query. The button stays hidden and the spinner shown until onReqFinish swaps them back.
     */
    public void trackingSearch(View view) {
        if (TextUtils.isEmpty(trackingCode.getTextEnter())) {
            MyToast.makeLong(getApplicationContext(), R.string.tracking_search_enter).show();
        } else {
            if (manager == null) {
                manager = new RequestManager(this, this);
            }
            Map<String, Object> params = SignUtil.getRequestParams();
            params.put("action", "order/queryOrderByCode");
            params.put("token", getToken());
            params.put("code", trackingCode.getTextEnter());

            trackingSearch.setVisibility(View.GONE);
            trackingSearchLoad.setVisibility(View.VISIBLE);
            manager.addReqParams(params);
            manager.request();
        }
    }

    @Override
    public void onReqSuccess(String result) {
        try {
            JSONObject object = new JSONObject(result);
            // The panel is shown and animated before any field is read.
            trackingCan.setVisibility(View.VISIBLE);
            trackingCan.startAnimation(viewEnter);

            // status_text, delivery_name, estimate_receive_date and quantity must all be present.
            // A missing key throws, and the panel is hidden again so no earlier result stays on it.
            trackOrderStatus.setText(AppUtils.mosaicString("訂單狀態：", object.getString("status_text")));
            trackDeliveryWay.setText(AppUtils.mosaicString("配送方式：", object.getString("delivery_name")));
            trackDeliveryDate.setText(AppUtils.mosaicString("配送日期：", object.getString("estimate_receive_date")));
            trackSum.setText(AppUtils.mosaicString("件數：", object.getString("quantity")));

            // getString returns the histories array as JSON text, which is re-parsed and mapped by
            // Gson into TrackInfoBean entries.
            JsonArray jsonArray = JsonParser.parseString(object.getString("histories")).getAsJsonArray();
            Gson gson = new Gson();
            // The old history is cleared only after every summary key has been read, so an
            // exception above leaves TRACK_INFO unchanged.
            TRACK_INFO.clear();
            for (JsonElement e : jsonArray) {
                TrackInfoBean bean = gson.fromJson(e, TrackInfoBean.class);
                TRACK_INFO.add(bean);
            }
            adapter.notifyDataSetChanged();
            // An empty history shows the placeholder instead of a blank list.
            trackInfoEmpty.setVisibility(TRACK_INFO.size() == 0 ? View.VISIBLE : View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
            trackingCan.setVisibility(View.GONE);
            showWarming("系統出錯了，請聯繫客服");
        }
    }

    @Override
    public void onReqFailure(boolean isExpired, String errDesc) {
        // Shows the server's message for every failure, including an expired session.
        showWarming(errDesc);
    }

    @Override
    public void onReqFinish() {
        // Restores the search button whether the query succeeded or failed.
        hideLoading();
        trackingSearchLoad.setVisibility(View.GONE);
        trackingSearch.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen directly and consumes the key.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (KeyEvent.KEYCODE_BACK == keyCode)) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the request manager, then unregisters from ExitApp to balance the registration
        // in onCreate.
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        ExitApp.getInstance().remove(this);
    }
}
