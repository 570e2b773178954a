/*
 * Shows the signed-in account's avatar and point balance above a paged list of point records,
 * which the user can pull to refresh or scroll to extend. pageOne and loadMore only set the page
 * number and then share onReqStart, which reuses one lazily created RequestManager. The request
 * callbacks fill POINT_LIST, and the anonymous adapter reads that list directly. The page field is
 * shared state: onReqSuccess, onReqFailure and onReqFinish all branch on it, so it must still hold
 * the number of the page just requested when they run.
 */
package com.app.android.concentrated.transportation.views.activities.party;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.beans.PointBean;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyCircleImageView;
import com.app.android.concentrated.transportation.views.widgets.MyCommonRefreshLayout;
import com.app.android.concentrated.transportation.views.widgets.adapterview.MyListView;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Map;

public class ActivityPoint extends ActivityBase implements NetworkRequestCallBack {

    private MyCircleImageView pointAvatar;
    private TextView pointSum;
    private MyCommonRefreshLayout pointRefresh;
    private MyListView pointList;

    private RequestManager manager;
    /**
     * 1-based number of the page most recently requested; pageOne resets it and loadMore
     * increments it before each request.
     */
    private int page;
    /**
     * Whether the last later-page load returned rows; onReqFinish uses it to choose how loading
     * ends.
     */
    private boolean hasMore;
    /**
     * Backing list for the adapter; it is cleared only on a first-page result and appended to
     * otherwise, so rows accumulate across pages.
     */
    private final ArrayList<PointBean> POINT_LIST = new ArrayList<>();

    private void bindView() {
        pointAvatar = findViewById(R.id.pointAvatar);
        pointSum = findViewById(R.id.pointSum);
        pointRefresh = findViewById(R.id.pointRefresh);
        pointList = findViewById(R.id.pointList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point);
        ExitApp.getInstance().addActivity(this);
        AppUtils.setColor(this);
        onFitStatusText(true);
        bindView();
        initiate();
    }

    private void initiate() {
        pointList.setAdapter(adapter);
        // The avatar and point total come from stored account values, not from the list request;
        // when AppUtils.isValidStr rejects the stored avatar, the bundled default image is loaded
        // instead.
        String avatar = AccountInfo.getString("ACCOUNT_AVATAR", null);
        if (AppUtils.isValidStr(avatar))
            Glide.with(getApplicationContext()).load(avatar).into(pointAvatar);
        else Glide.with(getApplicationContext()).load(R.drawable.icon_default_avatar).into(pointAvatar);
        pointSum.setText(AccountInfo.getString("ACCOUNT_POINT", null));
        pointRefresh.setOnRefreshListener(refreshLayout -> pageOne());
        pointRefresh.setOnLoadMoreListener(refreshLayout -> loadMore());
        // The full-screen loading state is shown once here; onReqSuccess and onReqFailure hide it.
        onShowLoading();
        pageOne();
    }

    private void pageOne() {
        page = 1;
        onReqStart();
    }

    private void loadMore() {
        page ++;
        onReqStart();
    }

    private void onReqStart() {
        // The manager is created on first use and reused for every page; each call adds a fresh
        // signed parameter map holding action, token, page and a fixed page size of 15.
        if (manager == null) manager = new RequestManager(this, this);
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "point/getLists");
        params.put("token", getToken());
        params.put("page", page);
        params.put("limit", 15);
        manager.addReqParams(params);
        manager.request();
    }

    @Override
    public void onReqSuccess(String response) {
        JsonArray data = JsonParser.parseString(response).getAsJsonArray();
        Gson gson = new Gson();
        // A first-page result replaces the list so a pull-to-refresh does not duplicate rows,
        // while later pages append.
        if (page == 1) POINT_LIST.clear();
        for (JsonElement element : data) {
            PointBean bean = gson.fromJson(element, PointBean.class);
            POINT_LIST.add(bean);
        }
        // True only for a page after the first that returned at least one row: page 3 with 7 rows
        // gives true, page 3 with 0 rows gives false, and page 1 always gives false because
        // onReqFinish ends a first-page load as a refresh whatever this value is.
        hasMore = page > 1 && data.size() > 0;
        adapter.notifyDataSetChanged();
        // The empty view depends on the whole accumulated list, not on this page, so an empty
        // later page keeps earlier rows on screen.
        if (POINT_LIST.size() == 0) onShowNone();
        else onHideNone();
        onHideLoading();
    }

    @Override
    public void onReqFailure(boolean expired, String failureStr) {
        // A failed load-more steps the page back, so the next load-more asks for it again.
        if (page > 1) page--;
        onHideLoading();
        if (expired) infoExpired();
        else showWarming(failureStr);
    }

    @Override
    public void onReqFinish() {
        // Chooses how the refresh layout stops from page and hasMore: page 1 ends the
        // pull-to-refresh, a later page with rows ends load-more normally, and a later page with
        // no rows ends it marked as having no more data.
        if (page == 1) pointRefresh.finishRefresh(); //完成刷新
        else if (hasMore) pointRefresh.finishLoadMore(); //完成加载
        else pointRefresh.finishLoadMoreWithNoMoreData(); //完成并标记无更多数据
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity directly and consumes the event; other keys go to the
        // default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the request manager and removes this activity from the ExitApp registry it
        // joined in onCreate.
        if (manager != null) { //销毁网络请求管理器
            manager.destroy();
            manager = null;
        }
        ExitApp.getInstance().remove(this);
    }

    /**
     * Reads POINT_LIST directly, so notifyDataSetChanged has to follow every change to the list,
     * as onReqSuccess does.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return POINT_LIST.size();
        }

        @Override
        public Object getItem(int index) {
            return POINT_LIST.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View view, ViewGroup group) {
            // Rows are recycled through the holder kept in the view tag; a reused row is cleared
            // by initiate before the current record's values are set.
            PointHolder holder;
            if (view == null) {
                view = LayoutInflater.from(ActivityPoint.this).inflate(R.layout.item_point, group, false);
                holder = new PointHolder(view);
                view.setTag(holder);
            } else {
                holder = (PointHolder) view.getTag();
                holder.initiate(); //初始化视图
            }
            holder.pointDesc.setText(POINT_LIST.get(index).getDescription());
            holder.pointDate.setText(POINT_LIST.get(index).getDate());
            holder.setTotal(POINT_LIST.get(index).getType(), POINT_LIST.get(index).getTotal());
            // Hides the divider under the last row only; with 15 records, index 14 has none.
            holder.pointDivider.setVisibility(POINT_LIST.size() - 1 == index ? View.GONE : View.VISIBLE);
            return view;
        }
    };

    private static class PointHolder {
        private TextView pointDesc;
        private TextView pointDate;
        private TextView points;
        private View pointDivider;

        PointHolder(View view) {
            pointDesc = view.findViewById(R.id.pointDesc);
            pointDate = view.findViewById(R.id.pointDate);
            points = view.findViewById(R.id.points);
            pointDivider = view.findViewById(R.id.pointDivider);
        }

        /**
         * Type 1 is shown as a gain in orange with a plus sign, so total "20" becomes "+20"; every
         * other type is shown in gray with a minus sign.
         */
        private void setTotal(int type, String total) {
            if (type == 1) {
                points.setTextColor(Color.parseColor("#FE6D01"));
                total = "+" + total;
                points.setText(total);
            } else {
                points.setTextColor(Color.GRAY);
                total = "-" + total;
                points.setText(total);
            }
        }

        /**
         * Resets a recycled row; getView then sets each of these views again, including the
         * divider's visibility.
         */
        void initiate() {
            pointDivider.setVisibility(View.GONE);
            pointDesc.setText(null);
            pointDate.setText(null);
            points.setText(null);
        }
    }
}
