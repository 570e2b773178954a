/*
 * Shows the user's saved addresses from the server in a pull-to-refresh list, where each row can
 * be edited, deleted or switched to or from default. When the IS_PICK_ADDRESS extra is true, it
 * also hands a chosen address back to the caller. The list load, the delete and the default change
 * all go through one shared RequestManager, and reqIndex records which of them was sent last so
 * onReqSuccess knows how to read the reply. A successful delete or default change reloads the
 * list. A save in ActivityAddressAppend reaches this screen as a String event on the default
 * EventBus and reloads the list too.
 */
package com.app.android.concentrated.transportation.views.activities.address;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.beans.AddressBean;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.AssetString;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyCommonRefreshLayout;
import com.app.android.concentrated.transportation.views.widgets.MyImageHolderView;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPrompt;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ActivityAddress extends ActivityBase implements NetworkRequestCallBack {
    /**
     * Created on demand by whichever request runs first, then reused by all three requests;
     * released and set to null in onDestroy.
     */
    private RequestManager manager;

    // address
    private MyCommonRefreshLayout addressRefresh;
    private ListView addressList;
    /**
     * 1 means list load, 2 delete, 3 default change. It is set just before each request(), so
     * onReqSuccess takes the branch of the most recently sent request.
     */
    private int reqIndex;
    /**
     * Cleared and refilled on every list reply; row positions in the adapter and in its click
     * handlers index straight into it.
     */
    private ArrayList<AddressBean> ADDRESS_LIST = new ArrayList<>();
    /**
     * Reused result intent. It is filled by a row tap in pick mode or by setDefault, and
     * addressClose returns it whenever pick mode is on.
     */
    private Intent selectAddress = new Intent();

    private void bindView() {
        addressList = findViewById(R.id.addressList);
        addressRefresh = findViewById(R.id.addressRefresh);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_address);
        // Registered with ExitApp here and removed again in onDestroy.
        ExitApp.getInstance().addActivity(this);
        AppUtils.setColor(this);
        onFitStatusText(true);

        bindView();

        initiate();
    }

    private void initiate() {
        // Must happen before any save in ActivityAddressAppend so that its refresh event reaches
        // addressEventController; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        addressRefresh.setOnRefreshListener(refreshLayout -> getAddressList());
        addressList.setAdapter(adapter);
        // Row taps do something only in pick mode; otherwise only the edit, delete and default
        // controls inside a row act.
        addressList.setOnItemClickListener((parent, view, position, id) -> {
            if (getIntent().getBooleanExtra("IS_PICK_ADDRESS", false)) {
                selectAddress.putExtra("ADDRESS_NAME", ADDRESS_LIST.get(position).getName());
                selectAddress.putExtra("ADDRESS_PHONE", ADDRESS_LIST.get(position).getTelephone());
                selectAddress.putExtra("ADDRESS_DTL", ADDRESS_LIST.get(position).getAddress());
                selectAddress.putExtra("ADDRESS_ID", ADDRESS_LIST.get(position).getId());
                // The caller gets AssetString.PACK_PICK_ADDRESS as the result code rather than
                // RESULT_OK, so that is the code it has to check for.
                setResult(AssetString.PACK_PICK_ADDRESS, selectAddress);

                finish();
            }
        });

        // Only the first load shows this loading state; later pull-to-refresh loads call
        // getAddressList directly, and onReqFinish hides it.
        onShowLoading();
        getAddressList();
    }

    /**
     * Opens the editor in insert mode using the inherited intent; the new address appears later
     * through the EventBus refresh event.
     */
    public void addressAppend(View v) {
        intent.setClass(ActivityAddress.this, ActivityAddressAppend.class);
        intent.putExtra("IS_ADDRESS_EDIT", false);
        startActivity(intent);
    }

    /**
     * Every String posted to the default EventBus arrives here, and only the exact refresh action
     * string triggers a reload.
     */
    @Subscribe
    public void addressEventController(String action) {
        if (TextUtils.equals(action, "com.app.android.concentrated.transportation.ACTION_ADDRESS_LIST_REFRESH")) {
            getAddressList();
        }
    }

    /**
     * Adds the action and token to the signed base parameters from SignUtil. The reply is parsed
     * as a JSON array in case 1 of onReqSuccess.
     */
    private void getAddressList() {
        if (manager == null) {
            manager = new RequestManager(this, this);
        }
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "address/getLists");
        params.put("token", getToken());

        manager.addReqParams(params);
        reqIndex = 1;
        manager.request();
    }

    /**
     * On success, case 2 of onReqSuccess shows a toast and reloads the list, so the deleted row
     * disappears only after that reload.
     */
    private void deleteAddress(String id) {
        if (manager == null) {
            manager = new RequestManager(this, this);
        }
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "address/delete");
        params.put("token", getToken());
        params.put("id", id);

        manager.addReqParams(params);
        showLoading(R.string.address_delete_ing, true);
        reqIndex = 2;
        manager.request();
    }

    /**
     * The adapter has already flipped the bean's is_default before this call, so the flipped value
     * is what gets sent. For example, tapping a row that is currently default sends is_default 0.
     * The full address goes out with address/alter, and the list is reloaded once the server
     * confirms. The address is also copied into selectAddress, so closing in pick mode returns it.
     */
    private void setDefault(AddressBean address) {
        selectAddress.putExtra("ADDRESS_NAME", address.getName());
        selectAddress.putExtra("ADDRESS_PHONE", address.getTelephone());
        selectAddress.putExtra("ADDRESS_DTL", address.getAddress());
        selectAddress.putExtra("ADDRESS_ID", address.getId());

        if (manager == null) {
            manager = new RequestManager(this, this);
        }
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "address/alter");
        params.put("id", address.getId());
        params.put("token", getToken());
        params.put("name", address.getName());
        params.put("telephone", address.getTelephone());
        params.put("address", address.getAddress());
        params.put("is_default", address.isIs_default() ? 1 : 0);

        manager.addReqParams(params);
        reqIndex = 3;
        manager.request();
    }

    /**
     * Reads ADDRESS_LIST directly, so notifyDataSetChanged must follow any change to that list.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return ADDRESS_LIST.size();
        }

        @Override
        public Object getItem(int position) {
            return ADDRESS_LIST.get(position);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the row position, so it does not identify an address across reloads.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            AddressHolder holder;
            // New rows are inflated and their view holder is stored in the tag; recycled rows
            // reuse that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(ActivityAddress.this)
                        .inflate(R.layout.item_address, viewGroup, false);
                holder = new AddressHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (AddressHolder) convertView.getTag();
                // Clears the old text and hides the default badge before the recycled row is bound
                // to its new position.
                holder.initiate();
            }

            holder.addressNameAbb.setText(AppUtils.getFirstStr(ADDRESS_LIST.get(position).getName()));
            holder.addressName.setText(ADDRESS_LIST.get(position).getName());
            holder.addressPhone.setText(ADDRESS_LIST.get(position).getTelephone());
            holder.addressDetail.setText(ADDRESS_LIST.get(position).getAddress());
            // The badge and the read-only checkbox both mirror is_default, and only the
            // addressDefault control changes it.
            holder.addressDefaultSign.setVisibility(ADDRESS_LIST.get(position).isIs_default() ? View.VISIBLE : View.GONE);
            holder.addressCheck.setChecked(ADDRESS_LIST.get(position).isIs_default());

            // The listeners are set again on each bind so that they capture the row's current
            // position.
            holder.addressEdit.setOnClickListener(v -> {
                intent.setClass(ActivityAddress.this, ActivityAddressAppend.class);
                intent.putExtra("IS_ADDRESS_EDIT", true);
                intent.putExtra("ADDRESS_ID", ADDRESS_LIST.get(position).getId());
                // The bean is serialized to JSON, and ActivityAddressAppend reads its name,
                // telephone, address and is_default keys to prefill the form.
                intent.putExtra("ADDRESS_INFO", AppUtils.toJson(ADDRESS_LIST.get(position)));
                startActivity(intent);
            });
            holder.addressDelete.setOnClickListener(v -> {
                PopupPrompt popupPrompt = new PopupPrompt(ActivityAddress.this, R.style.DarkDialog);
                popupPrompt.setContent("\u662f\u5426\u79fb\u9664\u8a72\u5730\u5740\uff1f");
                // Deletion runs only when the prompt reports confirm true; cancelling leaves the
                // list as it is.
                popupPrompt.setOnPromptClickListener(confirm -> {
                    if (confirm) {
                        deleteAddress(ADDRESS_LIST.get(position).getId());
                    }
                });
                popupPrompt.show();
            });
            holder.addressDefault.setOnClickListener(v -> {
                // Flips the local flag before sending, and the row is not redrawn until the list
                // reload after case 3.
                ADDRESS_LIST.get(position).setIs_default(!ADDRESS_LIST.get(position).isIs_default());
                setDefault(ADDRESS_LIST.get(position));
            });

            return convertView;
        }
    };

    /**
     * Caches the row's child views so that recycled rows skip findViewById.
     */
    private static class AddressHolder {
        private TextView addressNameAbb;
        private TextView addressName;
        private TextView addressPhone;
        private TextView addressDefaultSign;
        private TextView addressDetail;
        private MyImageHolderView addressEdit;
        private CheckBox addressCheck;
        private TextView addressDefault;
        private TextView addressDelete;

        AddressHolder(View v) {
            this.addressNameAbb = v.findViewById(R.id.addressNameAbb);
            this.addressName = v.findViewById(R.id.addressName);
            this.addressPhone = v.findViewById(R.id.addressPhone);
            this.addressDefaultSign = v.findViewById(R.id.addressDefaultSign);
            this.addressDetail = v.findViewById(R.id.addressDetail);
            this.addressEdit = v.findViewById(R.id.addressEdit);
            this.addressCheck = v.findViewById(R.id.addressCheck);
            this.addressDefault = v.findViewById(R.id.addressDefault);
            this.addressDelete = v.findViewById(R.id.addressDelete);

            // The checkbox cannot change on its own, so its state always reflects the bean's flag.
            addressCheck.setClickable(false);
            addressCheck.setFocusable(false);
        }

        void initiate() {
            addressDefaultSign.setVisibility(View.GONE);
            addressNameAbb.setText(null);
            addressName.setText(null);
            addressPhone.setText(null);
            addressDetail.setText(null);
        }
    }

    /**
     * The back key also ends up here. In pick mode the caller receives whatever selectAddress
     * holds, which may be no extras at all if nothing was tapped.
     */
    public void addressClose(View v) {
        if (getIntent().getBooleanExtra("IS_PICK_ADDRESS", false)) {
            setResult(AssetString.PACK_PICK_ADDRESS, selectAddress);
        }

        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onReqSuccess(String rspMsg) {
        switch (reqIndex) {
            case 1:
                // The reply must be a JSON array; Gson maps each element to an AddressBean.
                JsonArray array = JsonParser.parseString(rspMsg).getAsJsonArray();
                Gson gson = new Gson();
                ADDRESS_LIST.clear();
                for (JsonElement element : array) {
                    AddressBean address = gson.fromJson(element, AddressBean.class);
                    ADDRESS_LIST.add(address);
                }
                adapter.notifyDataSetChanged();

                // Switches between the empty placeholder and the list according to the reloaded
                // count.
                if (ADDRESS_LIST.size() == 0) {
                    onShowNone();
                } else {
                    onHideNone();
                }
                break;
            // Both the delete and the default change end in a full reload, so the screen shows the
            // server's state rather than local edits.
            case 2:
                Toast.makeText(getApplicationContext(), R.string.address_delete_success, Toast.LENGTH_SHORT).show();
                getAddressList();
                break;
            case 3:
                getAddressList();
                break;
        }
    }

    @Override
    public void onReqFailure(boolean isExpired, String errDesc) {
        // An expired session goes to the base class's infoExpired; any other failure shows the
        // server's error text.
        if (isExpired) {
            infoExpired();
        } else {
            showWarming(errDesc);
        }
    }

    @Override
    public void onReqFinish() {
        // Runs after every request, whatever its type. It hides the first-load state and the
        // delete dialog and stops any refresh animation, even ones that are not showing.
        onHideLoading();

        hideLoading();
        addressRefresh.finishRefresh();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled on ACTION_DOWN and routed through addressClose, so pick mode still sets
        // its result.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    addressClose(addressRefresh);
                    return true;
                default:
                    break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the shared manager; after this, no callbacks are expected on the destroyed
        // activity.
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        EventBus.getDefault().unregister(this);
        ExitApp.getInstance().remove(this);
    }
}
