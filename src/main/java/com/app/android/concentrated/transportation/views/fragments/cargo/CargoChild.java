/*
 * Shows a paged list of cargo for one server status and, in pack mode, lets the user pick rows and
 * send them to the pack confirmation screen. A request goes out from onReqStart through
 * RequestManager; onReqSuccess fills CARGO_LIST, and the adapter draws it. In pack mode, page one
 * also appends mall items read from local SQLite storage, so one list holds two kinds of row told
 * apart by isCargo. Each row's selection lives on its bean and is mirrored into SELECTED_ID by
 * judge id, so a reload keeps the ticks. EventBus string events trigger reloads and the removal of
 * submitted mall items; initiate registers and onDestroy unregisters.
 */
package com.app.android.concentrated.transportation.views.fragments.cargo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.beans.CargoBean;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.models.utils.sqlite.SQLiteUtils;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.FragmentBase;
import com.app.android.concentrated.transportation.views.activities.cargo.ActivityCargoDtl;
import com.app.android.concentrated.transportation.views.activities.pack.ActivityPackConfirm;
import com.app.android.concentrated.transportation.views.widgets.MyCommonRefreshLayout;
import com.app.android.concentrated.transportation.views.widgets.MyToast;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPrompt;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

/**
 * Passes itself to RequestManager as the callback, so onReqSuccess or onReqFailure and then
 * onReqFinish report each request.
 */
public class CargoChild extends FragmentBase implements NetworkRequestCallBack {

    private MyCommonRefreshLayout fragmentRefresh;
    private ListView fragmentList;
    private CheckBox cargoPackCheck;
    private TextView cargoPackState;

    /**
     * Rows shown by the adapter, indexed by list position. Server cargo comes first; in pack mode,
     * page one adds stored mall items after it.
     */
    private final ArrayList<CargoBean> CARGO_LIST = new ArrayList<>();
    /**
     * Judge ids of the selected rows, rebuilt from the beans after each selection change. Server
     * rows use their id as judge id and mall rows use mall_pack_id, so both kinds share this one
     * list.
     */
    private final ArrayList<String> SELECTED_ID = new ArrayList<>();

    /**
     * False when the change to the select-all box comes from pickAll, so the listener applies it
     * to every row. True when the box is only being synced to the rows by haveSelectAll.
     */
    private boolean calculateSelect = false;
    private PopupPrompt confirm;
    private SQLiteUtils sqLiteUtils;
    private RequestManager manager;
    private String status;
    /**
     * One-based page number sent to the server. pageOne resets it to 1 and loadMore increments it.
     */
    private int page;

    /**
     * Set by onReqSuccess and read by onReqFinish to choose between normal and no-more-data
     * load-more completion.
     */
    private boolean hasMore;
    private boolean PACK_ABLE = false;

    /**
     * Position of the mall row whose delete button was tapped last; the confirm popup reads it
     * when the user confirms.
     */
    private int DEL_INDEX;

    /**
     * Sets PACK_ABLE and the status sent to the server: type 1 gives "2" with packing, 2 gives
     * "1", 0 gives "0". Any other type leaves status null. onSetContentView runs it first, from the
     * arguments that a recreated fragment keeps, because bindView and initiate read PACK_ABLE.
     */
    private void setCargoType(int CARGO_TYPE) {
        switch (CARGO_TYPE) {
            case 1:
                PACK_ABLE = true;
                status = "2";
                break;
            case 2:
                PACK_ABLE = false;
                status = "1";
                break;
            case 0:
                PACK_ABLE = false;
                status = "0";
                break;
        }
    }

    /**
     * Keeps the type in the arguments rather than a field, so a fragment the system recreates can
     * read it again in onSetContentView.
     */
    public static CargoChild newInstance(int CARGO_TYPE) {
        CargoChild child = new CargoChild();
        Bundle arguments = new Bundle();
        arguments.putInt("CARGO_TYPE", CARGO_TYPE);
        child.setArguments(arguments);
        return child;
    }

    private void bindView(View parent) {
        fragmentRefresh = parent.findViewById(R.id.fragmentRefresh);
        fragmentList = parent.findViewById(R.id.fragmentList);
        LinearLayout cargoPackFoot = parent.findViewById(R.id.cargoPackFoot);
        cargoPackCheck = parent.findViewById(R.id.cargoPackCheck);
        cargoPackState = parent.findViewById(R.id.cargoPackState);
        // The footer exists only in pack mode. The box itself cannot be clicked, so a tap on it
        // falls through to the footer and goes through pickAll.
        if (PACK_ABLE) {
            cargoPackFoot.setVisibility(View.VISIBLE);
            cargoPackFoot.setOnClickListener(v -> pickAll());
            cargoPackCheck.setClickable(false);
            cargoPackCheck.setFocusable(false);
            // Fires only when the checked state actually changes. After a footer tap it copies the
            // new state onto every row; after an item tap it only refreshes the count, the ids and
            // the list.
            cargoPackCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (!calculateSelect) {
                    for (CargoBean bean : CARGO_LIST) {
                        bean.setSelected(isChecked);
                    }
                }
                setPickState();
                setSELECTED_ID();
                adapter.notifyDataSetChanged();
            });
            parent.findViewById(R.id.cargoPackNext).setOnClickListener(v -> cargoPack());
        } else {
            cargoPackFoot.setVisibility(View.GONE);
        }
    }

    private void initiate() {
        //註冊
        EventBus.getDefault().register(this);
        // Pull to refresh restarts from page one; scrolling to the end asks for the next page.
        fragmentRefresh.setOnRefreshListener(refreshLayout -> pageOne());
        fragmentRefresh.setOnLoadMoreListener(refreshLayout -> loadMore());
        fragmentList.setAdapter(adapter);

        fragmentList.setOnItemClickListener((parent, view, position, id) -> {
            // In pack mode a tap toggles the row's selection; otherwise it opens the detail screen
            // for that cargo id.
            if (PACK_ABLE) {
                CARGO_LIST.get(position).setSelected(!CARGO_LIST.get(position).isSelected());
                // haveSelectAll sets calculateSelect first, so if this changes the box, the
                // listener leaves each row's own choice in place. Example: three rows, two already
                // ticked, tapping the third checks the box without touching any row.
                cargoPackCheck.setChecked(haveSelectAll());
                setPickState();
                setSELECTED_ID();
                adapter.notifyDataSetChanged();
            } else {
                intent.setClass(getActivity(), ActivityCargoDtl.class);
                intent.putExtra("CARGO_ID", CARGO_LIST.get(position).getId());
                startActivity(intent);
            }
        });

        // The first load runs as soon as the list is wired, before the view is handed to
        // setContent.
        onShowLoading();
        pageOne();
    }

    /**
     * Rebuilds the ids in list order from the beans' flags, so it must run after any change to a
     * flag or to the list.
     */
    private void setSELECTED_ID() {
        SELECTED_ID.clear();
        for (CargoBean bean : CARGO_LIST) {
            if (bean.isSelected()) {
                SELECTED_ID.add(bean.getJudge_id());
            }
        }
    }

    /**
     * Toggles the box; the change listener then sets every row to the new state.
     */
    public void pickAll() {
        calculateSelect = false;
        cargoPackCheck.setChecked(!cargoPackCheck.isChecked());
    }

    /**
     * Returns true for an empty list. It also sets calculateSelect as a side effect, which the
     * item-tap and delete paths rely on before they call setChecked.
     */
    private boolean haveSelectAll() {
        calculateSelect = true;
        for (CargoBean bean : CARGO_LIST) {
            if (!bean.isSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts selected rows against all rows. Example: two of five ticked gives "已選：2  共：5".
     */
    private void setPickState() {
        int quantity = 0;
        for (CargoBean bean : CARGO_LIST) {
            if (bean.isSelected()) {
                quantity++;
            }
        }
        String state = "已選：" + quantity + "  共：" + CARGO_LIST.size();
        cargoPackState.setText(state);
    }

    /**
     * True when no row is selected, including when the list is empty.
     */
    private boolean noChecked() {
        for (CargoBean bean : CARGO_LIST) {
            if (bean.isSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops with a toast if nothing is selected. Otherwise it passes selected server cargo as an
     * array of ids and selected mall rows as the array from getMallData, both as JSON strings.
     */
    private void cargoPack() {
        if (noChecked()) {
            MyToast.makeShort(x.app(), R.string.pack_confirm_at_least).show();
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (CargoBean bean : CARGO_LIST) {
            // 包款
            if (bean.isCargo()) {
                // 選取
                if (bean.isSelected()) {
                    jsonArray.put(bean.getId());
                }
            }
        }
        intent.setClass(getActivity(), ActivityPackConfirm.class);
        intent.putExtra("PACK_SELECT_IDS", jsonArray.toString());
        intent.putExtra("MALL_SELECT_IDS", getMallData());
        startActivity(intent);
    }

    /**
     * Builds one object per selected mall row. Example: one such row with id 7 and quantity 2
     * gives [{"id":7,"quantity":2}] if getId returns a number, with the id quoted if it returns a
     * string. If a JSONException is thrown, it returns an empty string.
     */
    private String getMallData() {
        try {
            JSONArray array = new JSONArray();
            for (CargoBean bean : CARGO_LIST) {
                if (!bean.isCargo() && bean.isSelected()) {
                    JSONObject object = new JSONObject();
                    object.put("id", bean.getId());
                    object.put("quantity", bean.getQuantity());
                    array.put(object);
                }
            }
            return array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onSetContentView() {
        super.onSetContentView();
        // The type must be set before bindView and initiate, since both branch on PACK_ABLE.
        setCargoType(requireArguments().getInt("CARGO_TYPE"));
        View parent = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_refresh, null);
        bindView(parent);
        initiate();
        setContent(parent);
    }

    @Subscribe
    public void cargoEventController(String action) {
        if (TextUtils.equals(action, "com.app.android.concentrated.transportation.ACTION_CARGO_LIST_REFRESH")) {
            pageOne();
        } else if (TextUtils.equals(action, "com.app.android.concentrated.transportation.ACTION_DELETE_SUBMITTED_MALL_ITEM")) {
            // Mall rows are removed only when this fragment shows them, which happens in pack
            // mode.
            if(PACK_ABLE) {
                // deleteMallGoods only removes the stored record and leaves CARGO_LIST unchanged,
                // so indices stay valid during the loop.
                for (int i = 0; i < CARGO_LIST.size(); i++) {
                    CargoBean bean = CARGO_LIST.get(i);
                    if (!bean.isCargo() && bean.isSelected()) {
                        deleteMallGoods(i);
                    }
                }
                // Reloads page one, which re-reads storage and so drops the removed mall rows from
                // the list.
                pageOne();
            }
        }
    }

    private void pageOne() {
        page = 1;
        onReqStart();
    }

    private void loadMore() {
        page++;
        onReqStart();
    }

    private void onReqStart() {
        // Created once and reused; onDestroy destroys it and clears the field.
        if (manager == null) manager = new RequestManager(getActivity(), this);
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "package/getLists");
        params.put("token", getToken());
        params.put("page", page);
        params.put("status", status);
        // Pack mode asks for up to 1000 rows at once so that every packable item is available for
        // selection; the plain list pages by 10.
        params.put("limit", PACK_ABLE ? 1000 : 10);
        manager.addReqParams(params);
        manager.request();
    }

    @Override
    public void onReqSuccess(String response) {
        // Expects a top-level JSON array; any other shape makes getAsJsonArray throw.
        JsonArray array = JsonParser.parseString(response).getAsJsonArray();
        Gson gson = new Gson();
        // Page one replaces the list; later pages append to it.
        if (page == 1) {
            CARGO_LIST.clear();
        }
        for (JsonElement element : array) {
            CargoBean bean = gson.fromJson(element, CargoBean.class);
            bean.setCargo(true);//包款項目
            // Server rows use their own id as judge id, which is how SELECTED_ID restores their
            // selection after a reload.
            bean.setJudge_id(bean.getId());
            bean.setSelected(SELECTED_ID.contains(bean.getJudge_id()));
            CARGO_LIST.add(bean);
        }
        // 新增至子項目第一層
        if (page == 1 && PACK_ABLE) {
            addMallData();
        }
        // Becomes false on page one and when a later page returns no rows. Example: if page 3
        // returns 0 rows, onReqFinish reports no more data.
        hasMore = page > 1 && array.size() > 0;
        adapter.notifyDataSetChanged();
        setPickState();
        // Shows the empty view only when neither server nor stored rows are present.
        if (CARGO_LIST.size() == 0) {
            onShowNone();
        } else {
            onHideNone();
        }
        onHideLoading();
    }

    /**
     * Opens storage on first use; deleteMallItem acts only once sqLiteUtils has been set here.
     */
    private void addMallData() {
        if (sqLiteUtils == null) {
            sqLiteUtils = new SQLiteUtils(x.app());
        }
        try {
            // Each stored string is parsed as a JSON object with the keys read below. A
            // JSONException stops the loop, and rows added before it stay in the list.
            for (String s : sqLiteUtils.queryData("")) {
                JSONObject object = new JSONObject(s);
                CargoBean bean = new CargoBean();
                bean.setName(object.getString("name"));
                bean.setQuantity(object.getString("quantity"));
                bean.setImage(object.getString("image"));
                bean.setTotal(object.getString("total"));
                bean.setId(object.getString("id"));
                bean.setInsert_date(object.getString("insert_date"));
                bean.setCargo(object.getBoolean("cargo"));
                bean.setJudge_id(object.getString("mall_pack_id"));
                bean.setSelected(SELECTED_ID.contains(bean.getJudge_id()));
                CARGO_LIST.add(bean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReqFailure(boolean isExpired, String errDesc) {
        // Failure messages are shown only in pack mode. Loading is hidden either way, and a failed
        // load-more steps the page back, so the next load-more asks for it again.
        if (page > 1) page--;
        if (PACK_ABLE) {
            if (isExpired) {
                infoExpired();
            } else {
                showWarming(errDesc);
            }
        }
        onHideLoading();
    }

    @Override
    public void onReqFinish() {
        // Page one ends the refresh animation; later pages end load-more, marking the end when
        // hasMore is false.
        if (page == 1) {
            fragmentRefresh.finishRefresh();
        } else {
            if (hasMore) {
                fragmentRefresh.finishLoadMore();
            } else {
                fragmentRefresh.finishLoadMoreWithNoMoreData();
            }
        }
    }

    /**
     * Draws both row kinds from CARGO_LIST into the same item layout, showing one section and
     * hiding the other.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return CARGO_LIST.size();
        }

        @Override
        public Object getItem(int position) {
            return CARGO_LIST.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UniversalHolder holder;
            // A new row gets a holder stored as its tag; a recycled row reuses its holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_cargo, parent, false);
                holder = new UniversalHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (UniversalHolder) convertView.getTag();
                // Clears text, image, section visibility and the mall checkbox left over from the
                // row's previous position.
                holder.initiate();
            }
            // Server cargo fills the cargo section; stored mall items fill the mall section.
            if (CARGO_LIST.get(position).isCargo()) {
                holder.cargoHolder.setVisibility(View.VISIBLE);
                holder.cargoPackMall.setVisibility(View.GONE);
                holder.cargoCode.setText(CARGO_LIST.get(position).getNumber());
                holder.cargoExpress.setText(CARGO_LIST.get(position).getExpress_name());
                holder.cargoName.setText(CARGO_LIST.get(position).getGoods_name());
                holder.cargoStatus.setText(AppUtils.getCargoStatus(CARGO_LIST.get(position).getStatus()));
                holder.cargoInsertDate.setText(CARGO_LIST.get(position).getInsert_date());
                // The cargo checkbox only mirrors the bean's flag and appears only in pack mode.
                if (PACK_ABLE) {
                    holder.cargoSend.setVisibility(View.VISIBLE);
                    holder.cargoSendCheck.setChecked(CARGO_LIST.get(position).isSelected());
                } else {
                    holder.cargoSend.setVisibility(View.GONE);
                }
            } else {
                holder.cargoHolder.setVisibility(View.GONE);
                holder.cargoPackMall.setVisibility(View.VISIBLE);
                Glide.with(x.app()).load(CARGO_LIST.get(position).getImage()).into(holder.cargoPackMallImage);
                holder.cargoPackMallName.setText(CARGO_LIST.get(position).getName());
                holder.cargoPackMallQty.setText(AppUtils.mosaicString("件數：", CARGO_LIST.get(position).getQuantity()));
                holder.cargoPackMallTotal.setText(AppUtils.mosaicString("總價：", CARGO_LIST.get(position).getTotal()));
                holder.cargoPackMallDate.setText(AppUtils.mosaicString("創建日期：", CARGO_LIST.get(position).getInsert_date()));
                holder.cargoPackMallCheck.setChecked(CARGO_LIST.get(position).isSelected());
                // Records the position at bind time, so the popup deletes the row this view showed
                // when it was last drawn.
                holder.addressDelete.setOnClickListener(v -> {
                    DEL_INDEX = position;
                    deleteMallItem();
                });
            }
            // Only the last row shows the divider. Example: with five rows, only position 4 shows
            // it.
            holder.cargoDivider.setVisibility(CARGO_LIST.size() - 1 == position ? View.VISIBLE : View.GONE);
            return convertView;
        }
    };

    /**
     * Does nothing until addMallData has opened storage. The popup is built once with its
     * listener, and later taps only reset its text and show it.
     */
    private void deleteMallItem() {
        if (sqLiteUtils != null) {
            if (confirm == null) {
                confirm = new PopupPrompt(Objects.requireNonNull(getActivity()), R.style.DarkDialog);
                confirm.setOnPromptClickListener(confirmed -> {
                    if (confirmed) {
                        // The stored record is deleted first because deleteMallGoods reads the
                        // bean at this index; after that the row is removed, and the select-all
                        // box, the count and the ids are brought in line with the shorter list.
                        deleteMallGoods(DEL_INDEX);
                        CARGO_LIST.remove(DEL_INDEX);
                        adapter.notifyDataSetChanged();
                        cargoPackCheck.setChecked(haveSelectAll());
                        setPickState();
                        setSELECTED_ID();
                        Toast.makeText(x.app(), R.string.address_delete_success, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            confirm.setContent("是否移除該商品？");
            confirm.show();
        }
    }

    /**
     * Rebuilds the stored record from the bean with the same keys addMallData reads and passes its
     * JSON string to sqLiteUtils.delete. A JSONException is printed and nothing is deleted.
     */
    private void deleteMallGoods(int index) {
        try {
            CargoBean bean = CARGO_LIST.get(index);
            JSONObject object = new JSONObject();
            object.put("id", bean.getId());
            object.put("mall_pack_id", bean.getJudge_id());
            object.put("name", bean.getName());
            object.put("quantity", bean.getQuantity());
            object.put("total", bean.getTotal());
            object.put("insert_date", bean.getInsert_date());
            object.put("image", bean.getImage());
            object.put("cargo", false);
            sqLiteUtils.delete(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the request manager and unregisters from EventBus, matching the registration in
     * initiate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        //註銷
        EventBus.getDefault().unregister(this);
    }

    /**
     * Caches the row's views for both sections so recycled rows skip the lookups.
     */
    private static class UniversalHolder {

        private LinearLayout cargoHolder;
        private final TextView cargoCode;
        private final TextView cargoExpress;
        private final TextView cargoName;
        private final TextView cargoStatus;
        private final TextView cargoInsertDate;
        private final View cargoDivider;
        private final FrameLayout cargoSend;
        private final CheckBox cargoSendCheck;

        private final ConstraintLayout cargoPackMall;
        private final ImageView cargoPackMallImage;
        private final TextView cargoPackMallName;
        private final TextView cargoPackMallQty;
        private final TextView cargoPackMallTotal;
        private final TextView cargoPackMallDate;
        private final CheckBox cargoPackMallCheck;
        private final TextView addressDelete;

        UniversalHolder(View itemView) {
            cargoHolder = itemView.findViewById(R.id.cargoHolder);
            cargoCode = itemView.findViewById(R.id.cargoCode);
            cargoExpress = itemView.findViewById(R.id.cargoExpress);
            cargoName = itemView.findViewById(R.id.cargoName);
            cargoStatus = itemView.findViewById(R.id.cargoStatus);
            cargoInsertDate = itemView.findViewById(R.id.cargoInsertDate);
            cargoDivider = itemView.findViewById(R.id.cargoDivider);
            cargoSend = itemView.findViewById(R.id.cargoSend);
            cargoSendCheck = itemView.findViewById(R.id.cargoSendCheck);
            // Both checkboxes are made unclickable and unfocusable so that taps reach the list's
            // item click, which owns the selection.
            cargoSendCheck.setClickable(false);
            cargoSendCheck.setFocusable(false);

            cargoPackMall = itemView.findViewById(R.id.cargoPackMall);
            cargoPackMallImage = itemView.findViewById(R.id.cargoPackMallImage);
            cargoPackMallName = itemView.findViewById(R.id.cargoPackMallName);
            cargoPackMallQty = itemView.findViewById(R.id.cargoPackMallQty);
            cargoPackMallTotal = itemView.findViewById(R.id.cargoPackMallTotal);
            cargoPackMallDate = itemView.findViewById(R.id.cargoPackMallDate);
            cargoPackMallCheck = itemView.findViewById(R.id.cargoPackMallCheck);
            addressDelete = itemView.findViewById(R.id.addressDelete);
            cargoPackMallCheck.setClickable(false);
            cargoPackMallCheck.setFocusable(false);
        }

        void initiate() {
            cargoHolder.setVisibility(View.GONE);
            cargoCode.setText(null);
            cargoExpress.setText(null);
            cargoStatus.setText(null);
            cargoInsertDate.setText(null);
            cargoName.setText(null);

            cargoPackMall.setVisibility(View.GONE);
            cargoPackMallImage.setImageDrawable(null);
            cargoPackMallName.setText(null);
            cargoPackMallQty.setText(null);
            cargoPackMallTotal.setText(null);
            cargoPackMallDate.setText(null);
            cargoPackMallCheck.setChecked(false);
        }
    }
}
