package com.app.android.concentrated.transportation.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.adapter.MyHomeFunctionAdapter;
import com.app.android.concentrated.transportation.models.beans.MessageBean;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AssetString;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.models.utils.sqlite.unread.UnReadSQLite;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.ActivityMessage;
import com.app.android.concentrated.transportation.views.activities.ActivityOrders;
import com.app.android.concentrated.transportation.views.activities.address.ActivityCTAddress;
import com.app.android.concentrated.transportation.views.activities.basic.FragmentBase;
import com.app.android.concentrated.transportation.views.activities.cargo.ActivityCargo;
import com.app.android.concentrated.transportation.views.activities.cargo.ActivityCargoClaim;
import com.app.android.concentrated.transportation.views.activities.pack.ActivityPack;
import com.app.android.concentrated.transportation.views.activities.pack.ActivityTracking;
import com.app.android.concentrated.transportation.views.activities.party.ActivityGuide;
import com.app.android.concentrated.transportation.views.activities.party.ActivityLinkService;
import com.app.android.concentrated.transportation.views.widgets.adapterview.MyGridView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

import java.util.List;
import java.util.Map;

/**
 * Home tab: the function tiles open the parcel claim, packing and order tracking; the entry rows
 * open parcels, orders, the warehouse address, notices (with the unread count), the guide and
 * customer service. base/getSystemInfo gives the WhatsApp number and the warehouse address.
 */
public class MainHome extends FragmentBase implements NetworkRequestCallBack {

    private TextView homeNoRead;

    private RequestManager manager;

    private RequestManager noticeManager;

    private UnReadSQLite unReadSQLite;

    /**
     * The warehouse address for ActivityCTAddress, filled once base/getSystemInfo answers.
     */
    private Bundle ADDRESS_INFO = new Bundle();

    @Override
    protected void onSetContentView() {
        super.onSetContentView();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.main_home, null);
        bindView(view);
        initiate();
        setContent(view);
    }

    private void bindView(View v) {
        homeNoRead = v.findViewById(R.id.homeNoRead);
        MyGridView homeFunction = v.findViewById(R.id.homeFunction);
        homeFunction.setAdapter(new MyHomeFunctionAdapter(getActivity()));
        homeFunction.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    mineIntent(ActivityCargoClaim.class);
                    break;
                case 1:
                    mineIntent(ActivityPack.class);
                    break;
                default:
                    homeIntent(ActivityTracking.class);
                    break;
            }
        });
        v.findViewById(R.id.homeCargo).setOnClickListener(view -> mineIntent(ActivityCargo.class));
        v.findViewById(R.id.homeOrders).setOnClickListener(view -> mineIntent(ActivityOrders.class));
        v.findViewById(R.id.homeAddress).setOnClickListener(view -> homeAddress());
        v.findViewById(R.id.homeMessage).setOnClickListener(view -> homeIntent(ActivityMessage.class));
        v.findViewById(R.id.homeGuide).setOnClickListener(view -> homeIntent(ActivityGuide.class));
        v.findViewById(R.id.homeService).setOnClickListener(view -> homeIntent(ActivityLinkService.class));
    }

    private void initiate() {
        unReadSQLite = new UnReadSQLite(x.app());
        EventBus.getDefault().register(this);
        showNoRead();
        getSystemInfo();
    }

    private void homeIntent(Class<?> name) {
        intent.setClass(getActivity(), name);
        startActivity(intent);
    }

    private void homeAddress() {
        // A new Intent, so the bundle does not ride along on the shared intent field.
        Intent intent = new Intent(getActivity(), ActivityCTAddress.class);
        intent.putExtra("ADDRESS_INFO", ADDRESS_INFO);
        startActivity(intent);
    }

    private void getSystemInfo() {
        if (manager == null) {
            manager = new RequestManager(getActivity(), this);
        }
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "base/getSystemInfo");
        params.put("token", getToken());
        manager.addReqParams(params);
        manager.request();
    }

    @Override
    public void onReqSuccess(String result) {
        try {
            JSONObject json = new JSONObject(result);
            AppAssets.edit().putString("WHATS_APP_PHONE", json.getString("whatsapp_phone")).apply();
            JSONObject warehouse = json.getJSONObject("warehouse");
            ADDRESS_INFO.putString("CT_NAME", warehouse.getString("name"));
            ADDRESS_INFO.putString("CT_PHONE", warehouse.getString("phone"));
            ADDRESS_INFO.putString("CT_REGION", warehouse.getString("region"));
            ADDRESS_INFO.putString("CT_ADDRESS", warehouse.getString("address"));
            ADDRESS_INFO.putString("CT_POST_CODE", warehouse.getString("post_code"));
            // The one-key copy takes the whole address: name, phone, region with address, post code.
            ADDRESS_INFO.putString("ADDRESS", warehouse.getString("name") + " " + warehouse.getString("phone") + " "
                    + warehouse.getString("region") + warehouse.getString("address") + " " + warehouse.getString("post_code"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReqFailure(boolean isExpired, String errDesc) {

    }

    @Override
    public void onReqFinish() {

    }

    /**
     * Counts the notices of the first page (as ActivityMessage loads it) that have no "_read"
     * record, stores the count as NO_READ_SUM and shows it.
     */
    private void countNoRead() {
        if (noticeManager == null) {
            noticeManager = new RequestManager(getActivity(), noticeCallBack);
        }
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "notice/getLists");
        params.put("token", getToken());
        params.put("page", 1);
        params.put("limit", 15);
        noticeManager.addReqParams(params);
        noticeManager.request();
    }

    private NetworkRequestCallBack noticeCallBack = new NetworkRequestCallBack() {
        @Override
        public void onReqSuccess(String result) {
            List<String> records = unReadSQLite.queryData("");
            Gson gson = new Gson();
            int noRead = 0;
            for (JsonElement json : JsonParser.parseString(result).getAsJsonArray()) {
                MessageBean bean = gson.fromJson(json, MessageBean.class);
                // The trailing "_" keeps id 1 from matching the records of id 10.
                if (!ActivityMessage.isRead("id:" + bean.getId() + "_", records)) noRead++;
            }
            AppAssets.edit().putInt("NO_READ_SUM", noRead).apply();
            showNoRead();
        }

        @Override
        public void onReqFailure(boolean isExpired, String errDesc) {

        }

        @Override
        public void onReqFinish() {

        }
    };

    private void showNoRead() {
        homeNoRead.setText(String.valueOf(getNoRead()));
        homeNoRead.setVisibility(getNoRead() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        countNoRead();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) countNoRead();
    }

    @Subscribe
    public void homeEventController(String action) {
        if (TextUtils.equals(action, AssetString.HOME_NO_READ_MESSAGE_RECEIVE_ACTION)) {
            countNoRead();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        if (noticeManager != null) {
            noticeManager.destroy();
            noticeManager = null;
        }
    }
}
