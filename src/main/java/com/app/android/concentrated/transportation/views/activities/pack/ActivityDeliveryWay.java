/*
 * Shows a server-loaded list of name/id options and returns the user's picks to the calling
 * screen. The intent extra WAY_PICK_MODE chooses between single choice (1) and multiple choice
 * (any other value); it sets the title, the request action and how row taps behave. onReqStart
 * sends the request, and onReqSuccess rebuilds the shared DELIVERY_WAY_LIST, pre-checking rows
 * whose key appears in the caller's judge extra. The adapter and the tap handler read and flip the
 * selected flags on that list, and deliveryConfirm packs the selected rows into the result intent
 * before finishing.
 */
package com.app.android.concentrated.transportation.views.activities.pack;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.beans.NameIdBean;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.AssetString;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyCommonRefreshLayout;
import com.app.android.concentrated.transportation.views.widgets.MyFakeBoldTextView;
import com.app.android.concentrated.transportation.views.widgets.MyToast;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择发件方式（模式 1，单选）或条件（模式 2，多选）
 */
public class ActivityDeliveryWay extends ActivityBase implements NetworkRequestCallBack {

    private MyCommonRefreshLayout refreshView;
    private ListView refreshList;
    /**
     * Read once in bindView, defaulting to 1 when the caller sends no extra.
     */
    private int WAY_PICK_MODE;

    private RequestManager manager;
    /**
     * The one list behind the adapter, the tap handler, deliveryConfirm and onReqSuccess; its
     * order is the server's order.
     */
    private ArrayList<NameIdBean> DELIVERY_WAY_LIST;

    public ActivityDeliveryWay() {
        this.DELIVERY_WAY_LIST = new ArrayList<>();
    }

    /**
     * Renders each row straight from DELIVERY_WAY_LIST, so any change to a bean's selected flag
     * shows up only after notifyDataSetChanged.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return DELIVERY_WAY_LIST.size();
        }
        @Override
        public Object getItem(int position) {
            return DELIVERY_WAY_LIST.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeliveryWayHolder holder;
            if (convertView == null){
                convertView = LayoutInflater.from(ActivityDeliveryWay.this).inflate(R.layout.item_delivery_express, parent, false);
                holder = new DeliveryWayHolder(convertView);
                convertView.setTag(holder);
            }else {
                holder = (DeliveryWayHolder) convertView.getTag();
                holder.initiate();
            }

            holder.deliveryExName.setText(DELIVERY_WAY_LIST.get(position).getName());
            holder.deliveryExCheck.setChecked(DELIVERY_WAY_LIST.get(position).isSelected());
            // The divider shows only under the last row; for a list of 3 it is visible at position
            // 2 only.
            holder.deliveryExDivider.setVisibility(DELIVERY_WAY_LIST.size() - 1 != position ? View.GONE : View.VISIBLE);

            return convertView;
        }
        
    };

    private static class DeliveryWayHolder{
        private TextView deliveryExName;
        private CheckBox deliveryExCheck;
        private View deliveryExDivider;
        DeliveryWayHolder(View view) {
            deliveryExName = view.findViewById(R.id.deliveryExName);
            deliveryExCheck = view.findViewById(R.id.deliveryExCheck);
            deliveryExDivider = view.findViewById(R.id.deliveryExDivider);
            // The box only displays state, so taps go to the list's item click listener, which
            // owns the selection logic.
            deliveryExCheck.setClickable(false);
            deliveryExCheck.setFocusable(false);
        }
        /**
         * Clears a recycled row before getView sets its name, check state and divider again.
         */
        void initiate() {
            deliveryExDivider.setVisibility(View.GONE);
            deliveryExName.setText(null);
            deliveryExCheck.setText(null);
        }
    }

    private void bindView(){
        WAY_PICK_MODE = getIntent().getIntExtra("WAY_PICK_MODE", 1);
        MyFakeBoldTextView refreshTitle = findViewById(R.id.refreshTitle);
        // Any mode other than 1 gets the condition title.
        refreshTitle.setText(WAY_PICK_MODE == 1 ? R.string.pack_confirm_delivery_way_title : R.string.pack_confirm_condition_select);
        refreshView = findViewById(R.id.refreshView);
        refreshList = findViewById(R.id.refreshList);
        TextView refreshConfirm = findViewById(R.id.refreshConfirm);
        refreshConfirm.setVisibility(View.VISIBLE);
        refreshConfirm.setOnClickListener(v -> deliveryConfirm());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refresh);
        ExitApp.getInstance().addActivity(this);
        AppUtils.setColor(this);
        onFitStatusText(true);
        // bindView must run first, because initiate needs refreshList, refreshView and
        // WAY_PICK_MODE.
        bindView();
        initiate();
    }

    private void initiate() {
        refreshList.setAdapter(adapter);
        refreshList.setOnItemClickListener((parent, view, position, id) -> {
            // Single choice clears every flag before setting the tapped one, so at most one row is
            // selected; other modes just toggle the tapped row.
            if (WAY_PICK_MODE == 1){
                for (NameIdBean bean : DELIVERY_WAY_LIST){ bean.setSelected(false); }
                DELIVERY_WAY_LIST.get(position).setSelected(true);
            }else {
                DELIVERY_WAY_LIST.get(position).setSelected(!DELIVERY_WAY_LIST.get(position).isSelected());
            }
            adapter.notifyDataSetChanged();
        });

        // Pull-to-refresh re-sends the same request; onReqFinish stops the refresh animation.
        refreshView.setOnRefreshListener(refreshLayout -> onReqStart());

        onShowLoading();
        onReqStart();
    }

    private void deliveryConfirm() {
        if (hasCheck()){
            try {
                StringBuilder way = new StringBuilder();
                JSONArray array = new JSONArray();
                JSONArray arrayJudge = new JSONArray();
                for (NameIdBean bean : DELIVERY_WAY_LIST) {
                    if (bean.isSelected()){
                        way.append(bean.getName()).append("/");
                        JSONObject object = new JSONObject();
                        object.put("id", bean.getId());
                        object.put("name", bean.getName());
                        array.put(object);
                        // Each entry uses the same "cleaned name=id" form that onReqSuccess
                        // matches against the judge extra.
                        arrayJudge.put(AppUtils.removeAllSymbol(bean.getName()) + "=" + bean.getId());
                    }
                }

                // Drops the trailing slash; picks "A" and "B" build "A/B/", which becomes "A/B".
                // hasCheck guarantees at least one "/" was appended, so the length is never zero
                // here.
                way.delete(way.length() - 1, way.length());
                Intent intent = new Intent();
                if (WAY_PICK_MODE == 1){
                    intent.putExtra("DELIVERY_NAME", way.toString());
                    intent.putExtra("DELIVERY_ID", array.toString());
                }else {
                    intent.putExtra("CONDITION_NAME", way.toString());
                    intent.putExtra("CONDITION_ID", array.toString());
                }
                // Sent in both modes, next to the mode-specific name and id extras.
                intent.putExtra("DELIVERY_ID_JUDGES", arrayJudge.toString());
                setResult(WAY_PICK_MODE == 1 ? AssetString.PACK_PICK_DELIVERY : AssetString.PACK_PICK_CONDITION, intent);
                finish();
            }catch (JSONException e){
                e.printStackTrace();
            }
        }else {
            // Only condition mode may confirm with nothing picked; it returns empty strings and no
            // DELIVERY_ID_JUDGES extra. Delivery mode, and any mode value other than 2, shows a
            // toast and stays open.
            if (WAY_PICK_MODE == 2){
                Intent intent = new Intent();
                intent.putExtra("CONDITION_NAME", "");
                intent.putExtra("CONDITION_ID", "");
                setResult(WAY_PICK_MODE == 1 ? AssetString.PACK_PICK_DELIVERY : AssetString.PACK_PICK_CONDITION, intent);
                finish();
            }else {
                MyToast.makeLong(getApplicationContext(), R.string.pack_confirm_pick_at_least_one).show();
            }
        }
    }

    /**
     * Stops at the first selected bean; returns false for an empty list.
     */
    private boolean hasCheck() {
        boolean checked = false;
        for (NameIdBean bean : DELIVERY_WAY_LIST){
            if (bean.isSelected()){
                checked = true;
                break;
            }
        }
        return checked;
    }

    /**
     * Creates the manager on first use and reuses it for every refresh; the parameters must be
     * added before request() is called.
     */
    private void onReqStart() {
        if (manager == null){
            manager = new RequestManager(this, this);
        }
        Map<String, Object> params = SignUtil.getRequestParams();
        // The action is the only parameter that depends on the mode; every value other than 1 asks
        // for the condition list.
        params.put("action", WAY_PICK_MODE == 1 ? "delivery/getLists" : "environment/getLists");
        params.put("token", getToken());
        manager.addReqParams(params);
        manager.request();
    }

    @Override
    public void onReqSuccess(String result) {
        // The response must be a JSON array; any other shape throws here.
        JsonArray array = JsonParser.parseString(result).getAsJsonArray();
        Gson gson = new Gson();
        // Clearing first keeps a refresh from adding duplicate rows. Because the flags are then
        // rebuilt from the intent extra, a refresh drops taps made since the screen opened.
        DELIVERY_WAY_LIST.clear();

        String mJudgeId = WAY_PICK_MODE == 1 ? getIntent().getStringExtra("DELIVERY_JUDGE_ID") : getIntent().getStringExtra("CONDITION_JUDGE_ID");
        for (JsonElement element : array){
            NameIdBean bean = gson.fromJson(element, NameIdBean.class);
            // The key is kept on the bean only so the judge lookup below can compare it.
            bean.setValue(AppUtils.removeAllSymbol(bean.getName()) + "=" + bean.getId());
            // Restores earlier picks: a row starts checked when its quoted "name=id" key is an
            // entry of the judge array sent by the caller. The caller must always send that extra
            // for the current mode, or this line throws.
            bean.setSelected(mJudgeId.contains("\"" + bean.getValue() + "\""));
            DELIVERY_WAY_LIST.add(bean);
        }
        adapter.notifyDataSetChanged();

        // Shows the empty placeholder when the server returns an empty array.
        if (DELIVERY_WAY_LIST.size() == 0){ onShowNone(); }else { onHideNone(); }
    }

    @Override
    public void onReqFailure(boolean expired, String desc) {
        // An expired session goes to infoExpired; any other failure shows the server's
        // description.
        if (expired){ infoExpired(); }else { showWarming(desc); }
    }

    @Override
    public void onReqFinish() {
        // Hides the loading indicator shown in initiate and ends any pull-to-refresh in progress.
        onHideLoading();
        refreshView.finishRefresh();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN){
            if (KeyEvent.KEYCODE_BACK == keyCode){
                // Back closes the screen without calling setResult, so the caller receives no
                // picks.
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the request manager and clears the field, then removes this activity from the
        // ExitApp registry it joined in onCreate.
        if (manager != null){ manager.destroy(); manager = null; }
        ExitApp.getInstance().remove(this);
    }
}
