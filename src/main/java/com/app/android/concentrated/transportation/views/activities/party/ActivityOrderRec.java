/*
 * Lists an order's tracking history in a full-screen view that zooms in when opened and zooms out
 * when closed. initiate reads the "ORDER_REC" launch extra as a JSON array and maps each element
 * with Gson to a TrackInfoBean in ORDER_REC. It then attaches an adapter that renders one row per
 * entry. Each row shows the entry's text plus the date part and time part of its date. Rows reuse
 * views through OrderRecHolder.
 */
package com.app.android.concentrated.transportation.views.activities.party;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.beans.TrackInfoBean;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyMultiLineTextView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Objects;

public class ActivityOrderRec extends ActivityBase {

    /**
     * Filled once in initiate and read by the adapter; the adapter's count, items and last-row
     * check all come from this list.
     */
    private ArrayList<TrackInfoBean> ORDER_REC = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_rec);

        ExitApp.getInstance().addActivity(this);

        initiate();
    }

    private void initiate() {
        // Turns off system-window fitting and makes the status and navigation bars translucent so
        // the content draws behind them.
        this.setFitsSystemWindows(false);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        this.overridePendingTransition(R.anim.animation_zoom_in, R.anim.animation_nothing);
        ListView myTrackListView = findViewById(R.id.expressDetail);
        // The extra must be present, since requireNonNull throws NullPointerException otherwise,
        // and it must parse to a JSON array, or getAsJsonArray throws.
        JsonArray orderRec = JsonParser.parseString(Objects.requireNonNull(getIntent().getStringExtra("ORDER_REC"))).getAsJsonArray();
        Gson gson = new Gson();
        // Cleared before filling so the list holds only this array's entries.
        ORDER_REC.clear();
        for (JsonElement object : orderRec) {
            TrackInfoBean trackInfoBean = gson.fromJson(object, TrackInfoBean.class);
            ORDER_REC.add(trackInfoBean);
        }
        myTrackListView.setAdapter(adapter);
    }

    @Override
    public void finish() {
        super.finish();
        // Pairs with the zoom-in used on opening, so the screen zooms out on close.
        this.overridePendingTransition(R.anim.animation_nothing, R.anim.animation_zoom_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ExitApp.getInstance().remove(this);
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return ORDER_REC.size();
        }

        @Override
        public Object getItem(int position) {
            return ORDER_REC.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OrderRecHolder orderRecHolder;
            if (null == convertView) {
                convertView = LayoutInflater.from(ActivityOrderRec.this).inflate(R.layout.item_track_info, parent, false);
                orderRecHolder = new OrderRecHolder(convertView);
                convertView.setTag(orderRecHolder);
            } else {
                orderRecHolder = (OrderRecHolder) convertView.getTag();
                // A recycled row is blanked before being filled, so no text from a previous
                // position remains.
                orderRecHolder.initiate();
            }
            orderRecHolder.trackInfo.setText(ORDER_REC.get(position).getText());
            orderRecHolder.trackInfoDate.setText(AppUtils.dateTimeToDate(ORDER_REC.get(position).getDate()));
            orderRecHolder.trackInfoTime.setText(AppUtils.dateTimeToTime(ORDER_REC.get(position).getDate()));
            // The connecting line is hidden on the last row only; with three entries, positions 0
            // and 1 show it and position 2 does not.
            orderRecHolder.trackInfoLine.setVisibility(ORDER_REC.size() - 1 == position ? View.GONE : View.VISIBLE);
            return convertView;
        }
    };

    /**
     * Caches a row's four child views, stored as the row view's tag, so getView avoids repeated
     * findViewById calls.
     */
    private static class OrderRecHolder {

        private TextView trackInfoTime;
        private TextView trackInfoDate;
        private MyMultiLineTextView trackInfo;
        private View trackInfoLine;

        OrderRecHolder(View view) {
            trackInfoTime = view.findViewById(R.id.trackInfoTime);
            trackInfoDate = view.findViewById(R.id.trackInfoDate);
            trackInfo = view.findViewById(R.id.trackInfo);
            trackInfoLine = view.findViewById(R.id.trackInfoLine);
        }

        void initiate() {
            trackInfoTime.setText(null);
            trackInfoDate.setText(null);
            trackInfo.setText(null);
            trackInfoLine.setVisibility(View.GONE);
        }

    }

}
