/*
 * Lists express companies grouped by the pinyin first letter of their names, and returns the
 * picked company's name and id to the calling screen. On start, the list is filled from the string
 * cached under FIRM_DATA, then the server list is requested. A reply that differs from the cache
 * is parsed, shown and written back to the cache. Each parse clears and refills one shared list,
 * sorts it and hands it to the adapter. A side index bar lets the user jump to a letter section.
 */
package com.app.android.concentrated.transportation.views.activities.cargo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.beans.ExpressFirmBean;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.AssetString;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyFakeBoldTextView;
import com.app.android.concentrated.transportation.views.widgets.sort.ExpressFirmComparator;
import com.app.android.concentrated.transportation.views.widgets.sort.MyExpressCompanySelectListener;
import com.app.android.concentrated.transportation.views.widgets.sort.MyExpressListAdapter;
import com.app.android.concentrated.transportation.views.widgets.sort.MySideIndexBar;
import com.app.android.concentrated.transportation.views.widgets.sort.decoration.DividerItemDecoration;
import com.app.android.concentrated.transportation.views.widgets.sort.decoration.SectionItemDecoration;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @Description: 物流公司
 */
public class ActivityExpressFirm extends ActivityBase implements NetworkRequestCallBack,
        MySideIndexBar.OnIndexTouchedChangedListener, MyExpressCompanySelectListener {

    private RecyclerView expressList;
    private MyFakeBoldTextView expressIndicator;
    private MySideIndexBar expressSideIndex;
    private MyExpressListAdapter expressListAdapter;
    private ExpressFirmComparator comparator;

    private RequestManager manager;

    /**
     * The cached JSON string read in initiate. onReqSuccess compares each reply against it to skip
     * a redraw when nothing has changed.
     */
    private String FIRM_DATA;
    /**
     * One list instance for the life of the activity. It is given to SectionItemDecoration and the
     * adapter, and setData clears and refills it rather than replacing it.
     */
    private List<ExpressFirmBean> EXPRESS_DATA = new ArrayList<>();

    private void bindView() {
        this.expressList = findViewById(R.id.expressList);
        this.expressSideIndex = findViewById(R.id.expressSideIndex);
        this.expressIndicator = findViewById(R.id.expressIndicator);
        this.expressSideIndex.setNavigationBarHeight(AppUtils.getStatusHeight());
        // The overlay view shows the touched letter, and index changes come back to
        // onIndexChanged.
        this.expressSideIndex.setOverlayTextView(this.expressIndicator).setOnIndexChangedListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_express);
        ExitApp.getInstance().addActivity(this);
        AppUtils.setColor(this);
        this.onFitStatusText(true);

        this.bindView();
        this.initiate();
    }

    private void initiate() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                this.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        // Decorations are added at fixed indexes 0 and 1, so section headers come before dividers
        // in decoration order.
        this.expressList.addItemDecoration(new SectionItemDecoration(this.getApplicationContext(), this.EXPRESS_DATA), 0);
        this.expressList.addItemDecoration(new DividerItemDecoration(this.getApplicationContext()), 1);
        this.expressList.setLayoutManager(layoutManager);
        this.expressList.setHasFixedSize(true);
        // The adapter must exist before setData runs below, because setData does nothing while it
        // is null.
        this.expressListAdapter = new MyExpressListAdapter(this);
        this.expressListAdapter.setOnMyExpressCompanySelectListener(this);
        this.expressListAdapter.setLayoutManager(layoutManager);
        this.expressList.setAdapter(this.expressListAdapter);

        this.onShowLoading();
        // show the cached list first, then refresh it from the server
        this.FIRM_DATA = AppAssets.getString("FIRM_DATA", null);
        this.setData(this.FIRM_DATA);
        // The request starts after the cached data is shown, so a cached list is visible while
        // loading runs.
        this.onReqStart();
    }

    @Override
    public void onExpressSelect(int position, ExpressFirmBean bean) {
        Intent intent = new Intent();
        intent.putExtra("EXPRESS_NAME", bean.getName());
        intent.putExtra("EXPRESS_ID", bean.getId());
        // The pick is carried by the result code CLAIM_PICK_EXPRESS, not RESULT_OK, so the caller
        // must check for that code. One tap returns and closes the screen.
        this.setResult(AssetString.CLAIM_PICK_EXPRESS, intent);
        this.finish();
    }

    @Override
    public void onIndexChanged(String str, int position) {
        // The touched letter is handed to the adapter, which scrolls to that section. The position
        // argument is not used.
        this.expressListAdapter.scrollToSection(str);
    }

    private void onReqStart() {
        if (null == this.manager) {
            this.manager = new RequestManager(this, this);
        }
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "express/getLists");
        params.put("token", this.getToken());
        this.manager.addReqParams(params);
        this.manager.request();
    }

    @Override
    public void onReqSuccess(String result) {
        // Example: if the cache holds list A and the server returns A, nothing is redrawn or
        // saved. If it returns B, B is shown and stored. FIRM_DATA itself is not reassigned, so
        // later comparisons still use the string read at start.
        if (!TextUtils.equals(this.FIRM_DATA, result)) {
            this.setData(result);
            AppAssets.edit().putString("FIRM_DATA", result).apply();
        }
    }

    private void setData(String result) {
        // A string that AppUtils.isValidStr rejects leaves the current list and empty-state view
        // unchanged.
        if (!AppUtils.isValidStr(result)) {
            return;
        }
        if (null != this.expressListAdapter) {
            JsonArray jsonArray = JsonParser.parseString(result).getAsJsonArray();
            Gson gson = new Gson();
            this.EXPRESS_DATA.clear();
            for (JsonElement json : jsonArray) {
                ExpressFirmBean bean = gson.fromJson(json, ExpressFirmBean.class);
                // Each bean gets its pinyin letter before the sort below runs.
                bean.setPinyin(AppUtils.getPinYinFirstLetter(bean.getName()));
                this.EXPRESS_DATA.add(bean);
            }
            // Created once and reused on every later parse.
            if (null == this.comparator) {
                this.comparator = new ExpressFirmComparator();
            }
            this.EXPRESS_DATA.sort(this.comparator);
            this.expressListAdapter.updateData(this.EXPRESS_DATA);
            // An empty array shows the empty-state view, and any items hide it again.
            if (this.EXPRESS_DATA.size() == 0) {
                this.onShowNone();
            } else {
                this.onHideNone();
            }
        }
    }

    @Override
    public void onReqFailure(boolean isExpired, String tips) {
        if (isExpired) {
            this.infoExpired();
        } else {
            this.showWarming(tips);
        }
    }

    @Override
    public void onReqFinish() {
        // Called after each request ends, so the loading view shown in initiate is hidden whether
        // the reply was new, unchanged or an error.
        this.onHideLoading();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager is released and the field cleared on destroy. ExitApp.remove pairs with
        // addActivity in onCreate.
        if (null != this.manager) {
            this.manager.destroy();
            this.manager = null;
        }
        ExitApp.getInstance().remove(this);
    }
}
