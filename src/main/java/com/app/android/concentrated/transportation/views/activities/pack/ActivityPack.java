/*
 * Lists parcels fetched from the server together with mall items stored locally in SQLite, lets
 * the user select them, and passes the chosen ids on to ActivityPackConfirm. getCargo sends the
 * request, and onReqSuccess rebuilds PACK_LIST with the server rows first and the SQLite rows (via
 * addMallData) after them, then refreshes the adapter, select-all box and count label. Row clicks
 * and the select-all box both change the selected flags in PACK_LIST, and the calculateSelect flag
 * keeps them from overwriting each other. Deleting a mall item removes its SQLite row by
 * rebuilding the JSON that addMallData read. An EventBus string event clears the submitted mall
 * rows and closes the screen, and onDestroy unregisters from EventBus and releases the request
 * manager.
 */
package com.app.android.concentrated.transportation.views.activities.pack;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.beans.CargoBean;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.models.utils.sqlite.SQLiteUtils;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyCommonRefreshLayout;
import com.app.android.concentrated.transportation.views.widgets.MyToast;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPrompt;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPack extends ActivityBase implements NetworkRequestCallBack {

    private MyCommonRefreshLayout packRefresh;
    private ListView packList;
    private CheckBox packCheckAll;
    private TextView packPickState;

    private RequestManager manager;
    private SQLiteUtils sqLiteUtils;

    /**
     * Single source of truth for the list. Cargo rows (isCargo true) always come before mall rows
     * because addMallData appends after the server rows, and adapter positions index straight into
     * this list.
     */
    private ArrayList<CargoBean> PACK_LIST = new ArrayList<>();
    private PopupPrompt confirm;
    /**
     * Index captured when the delete prompt is opened, because the prompt's listener is created
     * only once and must read the current target rather than the position it was first built with.
     */
    private int deletePosition;
    // true while the select-all box is updated from item clicks, so it must not overwrite item selections
    private boolean calculateSelect = false;

    private void bindView() {

        packRefresh = findViewById(R.id.packRefresh);
        packList = findViewById(R.id.packList);

        packCheckAll = findViewById(R.id.packCheckAll);
        packPickState = findViewById(R.id.packPickState);
        // The box is not clickable, so the user toggles it only through packPickAll, which resets
        // calculateSelect first.
        packCheckAll.setClickable(false);
        packCheckAll.setFocusable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pack);
        ExitApp.getInstance().addActivity(this);
        AppUtils.setColor(this);
        onFitStatusText(true);
        bindView();
        initiate();
    }

    private void initiate() {

        EventBus.getDefault().register(this);
        // Pull-to-refresh re-runs the same request, and onReqFinish ends the refresh animation
        // whether the request succeeded or failed.
        packRefresh.setOnRefreshListener(refreshLayout -> getCargo());
        packList.setAdapter(adapter);
        packList.setOnItemClickListener((parent, view, position, id) -> {
            PACK_LIST.get(position).setSelected(!PACK_LIST.get(position).isSelected());
            // haveSelectAll sets calculateSelect to true before this setChecked, so if the box
            // state changes, its listener skips the loop that would force every item to the box's
            // value. For example, unticking one of three selected rows unchecks the box without
            // clearing the other two.
            packCheckAll.setChecked(haveSelectAll());
            adapter.notifyDataSetChanged();
            setPickState();
        });
        packCheckAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // While calculateSelect is true the box only mirrors item state. It stays true after a
            // row click until packPickAll sets it back to false, so only that method's toggle
            // selects or clears every item.
            if (!calculateSelect) {
                for (CargoBean cb : PACK_LIST) {
                    cb.setSelected(isChecked);
                }
            }
            adapter.notifyDataSetChanged();
            setPickState();
        });
        onShowLoading();
        getCargo();
    }

    /**
     * Returns true when every item is selected, which includes an empty list, so with no items the
     * box shows checked. It also sets calculateSelect as a side effect, so any setChecked made
     * with its result does not cascade to the items.
     */
    private boolean haveSelectAll() {

        calculateSelect = true;
        boolean selectAll = true;
        for (CargoBean cb : PACK_LIST) {
            if (!cb.isSelected()) {
                selectAll = false;
                break;
            }
        }
        return selectAll;
    }

    /**
     * Counts selected rows and shows them against the list size, for example 2 selected out of 5
     * items.
     */
    private void setPickState() {

        int size = 0;
        for (CargoBean cb : PACK_LIST) {
            if (cb.isSelected()) {
                size += 1;
            }
        }
        String state = "已選：" + size + "  共：" + PACK_LIST.size();
        packPickState.setText(state);
    }

    /**
     * Resets calculateSelect so that the following toggle runs the listener's loop, setting every
     * item to the new box state.
     */
    public void packPickAll(View view) {

        calculateSelect = false;
        packCheckAll.setChecked(!packCheckAll.isChecked());
    }

    /**
     * Checks run in order: an empty list shows one message, no selection shows another, and only
     * then are the extras built. Cargo ids go out as a plain JSON array, for example two selected
     * parcels give a two-element array of their ids. Selected mall items go out separately through
     * getMallData.
     */
    public void packNext(View view) {

        if (PACK_LIST.size() == 0) {
            MyToast.makeShort(getApplicationContext(), R.string.pack_confirm_no_list).show();
        } else if (noChecked()) {
            MyToast.makeShort(getApplicationContext(), R.string.pack_confirm_at_least).show();
        } else {
            JSONArray array = new JSONArray();
            for (CargoBean cb : PACK_LIST) {
                if (cb.isCargo() && cb.isSelected()) {
                    array.put(cb.getId());
                }
            }
            intent.setClass(this, ActivityPackConfirm.class);
            intent.putExtra("PACK_SELECT_IDS", array.toString());
            intent.putExtra("MALL_SELECT_IDS", getMallData());
            startActivity(intent);
        }
    }

    /**
     * Builds a JSON array of objects holding id and quantity for each selected mall item. If a
     * JSONException occurs, the method returns an empty string instead of an array.
     */
    private String getMallData() {

        try {
            JSONArray array = new JSONArray();
            for (CargoBean cb : PACK_LIST) {
                if (!cb.isCargo() && cb.isSelected()) {
                    JSONObject object = new JSONObject();
                    object.put("id", cb.getId());
                    object.put("quantity", cb.getQuantity());
                    array.put(object);
                }
            }
            return array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Returns true only when no item is selected. An empty list also returns true, though packNext
     * tests for emptiness first.
     */
    private boolean noChecked() {

        boolean checked = true;
        for (CargoBean cb : PACK_LIST) {
            if (cb.isSelected()) {
                checked = false;
                break;
            }
        }
        return checked;
    }

    /**
     * The manager is created lazily and reused on refresh. The request always asks for page 1 with
     * a limit of 100 and a fixed status value, so only that first page of results is loaded.
     */
    private void getCargo() {

        if (manager == null) {
            manager = new RequestManager(this, this);
        }
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "package/getLists");
        params.put("token", getToken());
        params.put("page", 1);
        params.put("status", 2);
        params.put("limit", 100);
        manager.addReqParams(params);
        manager.request();
    }

    @Override
    public void onReqSuccess(String response) {

        // The response is expected to be a bare JSON array. The list is cleared only after
        // parsing, so the old rows remain if parsing throws.
        JsonArray list = JsonParser.parseString(response).getAsJsonArray();
        Gson gson = new Gson();
        PACK_LIST.clear();
        for (JsonElement je : list) {
            CargoBean cb = gson.fromJson(je, CargoBean.class);
            // The server rows carry no cargo flag, so it is set here. The adapter and packNext use
            // that flag to tell parcels from mall items.
            cb.setCargo(true);
            PACK_LIST.add(cb);
        }
        addMallData();

        adapter.notifyDataSetChanged();
        // Called after addMallData so that the select-all state and count include the mall rows.
        // Newly parsed items keep whatever selected value CargoBean gives them.
        packCheckAll.setChecked(haveSelectAll());
        setPickState();
        if (PACK_LIST.size() == 0) {
            onShowNone();
        } else {
            onHideNone();
        }
        onHideLoading();
    }

    /**
     * Reads every stored mall row as a JSON string and maps its fields onto a CargoBean, with
     * mall_pack_id stored as judge_id. A row missing any key throws JSONException, which stops the
     * loop, so rows after the bad one are not added.
     */
    private void addMallData() {

        if (sqLiteUtils == null) {
            sqLiteUtils = new SQLiteUtils(getApplicationContext());
        }

        try {
            List<String> dataStringList = sqLiteUtils.queryData("");
            for (String data : dataStringList) {
                JSONObject object = new JSONObject(data);
                CargoBean cb = new CargoBean();
                cb.setName(object.getString("name"));
                cb.setQuantity(object.getString("quantity"));
                cb.setImage(object.getString("image"));
                cb.setTotal(object.getString("total"));
                cb.setId(object.getString("id"));
                cb.setInsert_date(object.getString("insert_date"));
                cb.setCargo(object.getBoolean("cargo"));
                cb.setJudge_id(object.getString("mall_pack_id"));
                PACK_LIST.add(cb);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReqFailure(boolean expired, String err) {

        if (expired) {
            infoExpired();
        } else {
            showWarming(err);
        }
    }

    @Override
    public void onReqFinish() {

        onHideLoading();
        packRefresh.finishRefresh();
    }

    private void deleteMallItem(int position) {

        // sqLiteUtils is created only in addMallData, so no prompt appears until a successful load
        // has happened.
        if (sqLiteUtils != null) {
            deletePosition = position;
            if (confirm == null) {
                confirm = new PopupPrompt(this, R.style.DarkDialog);
                confirm.setOnPromptClickListener(accept -> {
                    if (accept) {
                        // The SQLite row is deleted before the list item is removed, because
                        // deleteMallGoods reads the bean at that position to rebuild its stored
                        // JSON.
                        deleteMallGoods(deletePosition);
                        PACK_LIST.remove(deletePosition);
                        adapter.notifyDataSetChanged();
                        packCheckAll.setChecked(haveSelectAll());
                        setPickState();
                        if (PACK_LIST.size() == 0) onShowNone();
                        Toast.makeText(getApplicationContext(), R.string.address_delete_success, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            confirm.setContent("是否移除該商品？");
            confirm.show();
        }
    }

    @Subscribe
    public void packEventController(String action) {
        // Deletes from SQLite every mall row that is still selected. PACK_LIST is left unchanged
        // inside the loop so that the indices passed to deleteMallGoods stay valid, and the screen
        // then closes.
        if (TextUtils.equals(action, "com.app.android.concentrated.transportation.ACTION_DELETE_SUBMITTED_MALL_ITEM")) {
            for (int i = 0; i < PACK_LIST.size(); i++) {
                CargoBean cb = PACK_LIST.get(i);
                if (!cb.isCargo()) {
                    if (cb.isSelected()) {
                        deleteMallGoods(i);
                    }
                }
            }
            finish();
        }
    }

    /**
     * Rebuilds the JSON for one mall item from the same fields addMallData reads, with cargo set
     * to false, and passes it to sqLiteUtils.delete to identify the stored row.
     */
    private void deleteMallGoods(int position) {

        try {
            CargoBean cb = PACK_LIST.get(position);
            JSONObject object = new JSONObject();
            object.put("id", cb.getId());
            object.put("mall_pack_id", cb.getJudge_id());
            object.put("name", cb.getName());
            object.put("quantity", cb.getQuantity());
            object.put("total", cb.getTotal());
            object.put("insert_date", cb.getInsert_date());
            object.put("image", cb.getImage());
            object.put("cargo", false);
            sqLiteUtils.delete(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back finishes the activity directly. Other keys and actions go to the default handling.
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
        // Releases the request manager and undoes the EventBus registration and the ExitApp
        // addition made in onCreate and initiate.
        super.onDestroy();

        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        EventBus.getDefault().unregister(this);
        ExitApp.getInstance().remove(this);
    }

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return PACK_LIST.size();
        }

        @Override
        public Object getItem(int position) {
            return PACK_LIST.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, because the beans carry no id that is stable across cargo and
            // mall rows.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PackHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(ActivityPack.this).inflate(R.layout.item_pack, parent, false);
                holder = new PackHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PackHolder) convertView.getTag();
                // Recycled rows are blanked first, so values from a previous row of the other kind
                // do not remain when this row shows only one of the two sections.
                holder.initiate();
            }
            if (PACK_LIST.get(position).isCargo()) {
                holder.packPackage.setVisibility(View.VISIBLE);
                holder.packMall.setVisibility(View.GONE);
                holder.packCode.setText(PACK_LIST.get(position).getNumber());
                holder.packName.setText(PACK_LIST.get(position).getGoods_name());
                holder.packStatus.setText(AppUtils.getCargoStatus(PACK_LIST.get(position).getStatus()));
                holder.packInsertDate.setText(PACK_LIST.get(position).getInsert_date());
                holder.packCheck.setChecked(PACK_LIST.get(position).isSelected());
            } else {
                holder.packPackage.setVisibility(View.GONE);
                holder.packMall.setVisibility(View.VISIBLE);

                Glide.with(getApplicationContext()).load(PACK_LIST.get(position).getImage()).into(holder.packMallImage);
                holder.packMallName.setText(PACK_LIST.get(position).getName());
                holder.packMallQty.setText(AppUtils.mosaicString("件數：", PACK_LIST.get(position).getQuantity()));
                holder.packMallTotal.setText(AppUtils.mosaicString("總價：", PACK_LIST.get(position).getTotal()));
                holder.packMallDate.setText(AppUtils.mosaicString("創建日期：", PACK_LIST.get(position).getInsert_date()));
                holder.packMallCheck.setChecked(PACK_LIST.get(position).isSelected());

                // The listener is set again on each bind, because a recycled view may now stand
                // for a different position.
                holder.addressDelete.setOnClickListener(v -> deleteMallItem(position));
            }
            // The divider is shown only under the final row. For example, with 3 items only
            // position 2 shows it.
            holder.packDivider.setVisibility(PACK_LIST.size() - 1 != position ? View.GONE : View.VISIBLE);
            return convertView;
        }
    };

    /**
     * Caches both row layouts, parcel and mall item, because a single item_pack view holds both
     * and getView shows one of them.
     */
    private static class PackHolder {

        private ConstraintLayout packPackage;
        private View packDivider;
        private TextView packCode;
        private CheckBox packCheck;
        private TextView packName;
        private TextView packStatus;
        private TextView packInsertDate;

        private ConstraintLayout packMall;
        private ImageView packMallImage;
        private TextView packMallName;
        private TextView packMallQty;
        private TextView packMallTotal;
        private TextView packMallDate;
        private CheckBox packMallCheck;
        private TextView addressDelete;

        PackHolder(View view) {

            packPackage = view.findViewById(R.id.packPackage);
            packDivider = view.findViewById(R.id.packDivider);
            packCode = view.findViewById(R.id.packCode);
            packCheck = view.findViewById(R.id.packCheck);
            packName = view.findViewById(R.id.packName);
            packStatus = view.findViewById(R.id.packStatus);
            packInsertDate = view.findViewById(R.id.packInsertDate);
            // Both checkboxes ignore touches so that the list's item click performs the toggle and
            // the box only reflects the bean state.
            packCheck.setClickable(false);
            packCheck.setFocusable(false);

            packMall = view.findViewById(R.id.packMall);
            packMallImage = view.findViewById(R.id.packMallImage);
            packMallName = view.findViewById(R.id.packMallName);
            packMallQty = view.findViewById(R.id.packMallQty);
            packMallTotal = view.findViewById(R.id.packMallTotal);
            packMallDate = view.findViewById(R.id.packMallDate);
            packMallCheck = view.findViewById(R.id.packMallCheck);
            addressDelete = view.findViewById(R.id.addressDelete);
            packMallCheck.setClickable(false);
            packMallCheck.setFocusable(false);
        }

        /**
         * Clears every field and hides both sections and the divider, after which getView fills in
         * only the part for the current row.
         */
        void initiate() {

            packPackage.setVisibility(View.GONE);
            packCode.setText(null);
            packName.setText(null);
            packStatus.setText(null);
            packInsertDate.setText(null);
            packCheck.setChecked(false);
            packMall.setVisibility(View.GONE);
            packMallImage.setImageDrawable(null);
            packMallName.setText(null);
            packMallQty.setText(null);
            packMallTotal.setText(null);
            packMallDate.setText(null);
            packMallCheck.setChecked(false);
            packDivider.setVisibility(View.GONE);
        }
    }
}
