/*
 * Shows the orders for the current token as a paged, pull-to-refresh list whose rows open an order
 * detail screen. pageOne and loadMore set page and call onReqStart, which posts order/getLists
 * with token, page and a limit of 10 through a RequestManager made on first use. Its callbacks
 * parse a JSON array into ORDER_LIST, step page back on failure and close the refresh or load-more
 * indicator. A String posted on the default EventBus with the list-refresh action reloads page 1.
 * The registration in initiate is paired with unregistration in onDestroy.
 */
package com.app.android.concentrated.transportation.views.fragments.query;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.beans.OrderBean;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.FragmentBase;
import com.app.android.concentrated.transportation.views.activities.party.ActivityOrderDetail;
import com.app.android.concentrated.transportation.views.widgets.MyCommonRefreshLayout;
import com.app.android.concentrated.transportation.views.widgets.MyImageHolderView;
import com.app.android.concentrated.transportation.views.widgets.MyToast;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.xutils.x;

public class QueryOne extends FragmentBase implements NetworkRequestCallBack {

    /**
     * 组件
     *
     * @see QueryOne#bindView(View)
     */
    private ListView queryOrderList;
    private MyCommonRefreshLayout queryOrderRefresh;
    /**
     * 数据源
     *
     * @see QueryOne#onReqSuccess(String)
     */
    private ArrayList<OrderBean> ORDER_LIST = new ArrayList<>();
    /**
     * Adapter 控制
     */
    private BaseAdapter adapter = new BaseAdapter() {
        /**
         * 获取数据总条数
         * @return 列表总条数
         */
        @Override
        public int getCount() {
            // The row count tracks ORDER_LIST directly, so rows change only after onReqSuccess
            // calls notifyDataSetChanged.
            return ORDER_LIST.size();
        }

        /**
         * 获取 item
         * @param position 物品 ID
         * @return 物品
         */
        @Override
        public Object getItem(int position) {
            return ORDER_LIST.get(position);
        }

        /**
         * item's ID
         * @param position 物品 ID
         * @return 物品 ID
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * 绘制自定义UI
         * @param position 当前条目在列表中的索引
         * @param convertView 可复用的条目视图
         * @param parent 父容器
         * @return 视图组合
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OrderHolder holder;
            // The holder rides on the view's tag so that reused rows skip the findViewById
            // lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_query_order, parent, false);
                holder = new OrderHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (OrderHolder) convertView.getTag();
                // A recycled row keeps the previous order's texts and divider, so they are cleared
                // before rebinding.
                holder.initiate();
            }
            //获取数据
            holder.setCode(ORDER_LIST.get(position).getOrder_code());
            holder.queryOrderSum.setText(ORDER_LIST.get(position).getQuantity());
            holder.queryOrderDelivery.setText(ORDER_LIST.get(position).getDelivery());
            holder.queryOrderInsertDate.setText(ORDER_LIST.get(position).getInsert_date());
            holder.queryOrderStatus.setText(AppUtils.getOrderStatus(ORDER_LIST.get(position).getStatus()));
            // The divider shows only under the last row: with 5 orders, only position 4 gets
            // VISIBLE, and initiate hides it again when the row is reused.
            holder.queryOrderDivider.setVisibility(
                    ORDER_LIST.size() - 1 != position ? View.GONE : View.VISIBLE);
            return convertView;
        }
    };
    /**
     * 网络请求
     *
     * @see QueryOne#onReqStart()
     */
    private RequestManager manager;
    /**
     * 分页控制
     *
     * @see QueryOne#pageOne()
     */
    private int page;
    /**
     * Read only by onReqFinish for pages after the first, to choose between ending a load-more and
     * marking the list exhausted.
     */
    private boolean hasMore;

    /**
     * 绑定视图
     *
     * @param view View
     *
     * @see #initiate()
     */
    private void bindView(View view) {
        queryOrderRefresh = view.findViewById(R.id.queryOrderRefresh);
        queryOrderList = view.findViewById(R.id.queryOrderList);
    }

    @Override
    protected void onSetContentView() {
        super.onSetContentView();
        //填充布局
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.child_query_one, null);
        this.bindView(view);
        this.initiate();
        setContent(view);
    }

    /**
     * Registers on the bus, attaches the adapter and click handler, wires the refresh and
     * load-more gestures, then shows loading and fetches page 1.
     */
    private void initiate() {
        //注册 EventBus
        EventBus.getDefault().register(this);
        //绑定 Adapter && 设置点击事件
        queryOrderList.setAdapter(adapter);
        // Reuses the inherited intent, setting its target and ORDER_CODE extra on each click
        // before opening the detail screen for the tapped row's order.
        queryOrderList.setOnItemClickListener((parent, view, position, id) -> {
            intent.setClass(getActivity(), ActivityOrderDetail.class);
            intent.putExtra("ORDER_CODE", ORDER_LIST.get(position).getOrder_code());
            startActivity(intent);
        });
        //刷新 & 加载更多 Listener
        queryOrderRefresh.setOnRefreshListener(refreshLayout -> pageOne());
        queryOrderRefresh.setOnLoadMoreListener(refreshLayout -> loadMore());
        onShowLoading();
        pageOne();
    }

    /**
     * 接收刷新事件
     *
     * @param action 指定值
     */
    @Subscribe
    public void orderEventController(String action) {
        // Any other string is ignored, and TextUtils.equals accepts a null action without
        // throwing.
        if (TextUtils.equals(action, "com.app.android.concentrated.transportation.ACTION_ORDER_LIST_REFRESH"))
            pageOne();
    }

    private void pageOne() {
        // A page of 1 makes onReqSuccess clear ORDER_LIST before adding, so a refresh replaces
        // rows instead of appending to them.
        page = 1;
        onReqStart();
    }

    /**
     * Page is advanced before the request is sent, and onReqFailure steps it back.
     */
    private void loadMore() {
        page++;
        onReqStart();
    }

    /**
     * 请求
     */
    private void onReqStart() {
        //获取 RequestManager
        if (manager == null) manager = new RequestManager(getActivity(), this);
        //加入参数
        Map<String, Object> param = SignUtil.getRequestParams();
        // page is read at send time, ten rows per page. The same manager serves every request
        // until onDestroy releases it.
        param.put("action", "order/getLists");
        param.put("token", getToken());
        param.put("page", page);
        param.put("limit", 10); //每页大小
        //请求参数
        manager.addReqParams(param);
        manager.request();
    }

    /**
     * The body must be a JSON array; anything else makes getAsJsonArray throw before ORDER_LIST
     * changes. hasMore is true only on page 2 or later when that page returned rows, e.g. page 3
     * with no rows gives false.
     */
    @Override
    public void onReqSuccess(String response) {
        //Gson Handler
        JsonArray jsonArray = JsonParser.parseString(response).getAsJsonArray();
        Gson gson = new Gson();
        // Page 1 replaces the list and later pages append to it: 10 orders from page 1 then 3 from
        // page 2 leave 13.
        if (page == 1) ORDER_LIST.clear(); //需要刷新
        for (JsonElement item : jsonArray) {
            OrderBean bean = gson.fromJson(item, OrderBean.class);
            ORDER_LIST.add(bean); //将数据添加至数据源(ORDER_LIST)
        }
        //hasMore
        hasMore = page > 1 && jsonArray.size() > 0;
        //adapter
        adapter.notifyDataSetChanged();
        //隐藏 None Layout 控制 && 关闭 Loading Layout
        if (ORDER_LIST.size() == 0) onShowNone();
        else onHideNone();
        // The empty view depends on the whole list, so an empty later page keeps the earlier rows
        // visible.
        onHideLoading();
    }

    /**
     * Hides the loading layer. The list stays as it was, and a failed load-more's page is
     * stepped back, so the next load-more asks for it again.
     */
    @Override
    public void onReqFailure(boolean isExpired, String result) {
        if (page > 1) page--;
        onHideLoading();
    }

    /**
     * page tells which gesture is ending. Page 1 closes the refresh. Later pages close the
     * load-more, or mark no more data when hasMore is false.
     */
    @Override
    public void onReqFinish() {
        if (page == 1) queryOrderRefresh.finishRefresh();
        else {
            if (hasMore) queryOrderRefresh.finishLoadMore();
            else queryOrderRefresh.finishLoadMoreWithNoMoreData();
        }
    }

    /**
     * Releases the manager, then unregisters from the bus, which pairs with the register in
     * initiate. Without the unregister, the default bus would keep this destroyed fragment as a
     * subscriber and go on delivering refresh events to it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        // 解注册
        EventBus.getDefault().unregister(this);
    }

    /**
     * View Holder {@link ListView} 优化
     */
    private static class OrderHolder {
        private View queryOrderDivider;
        private TextView queryOrderCode;
        private MyImageHolderView queryOrderCopy;

        private TextView queryOrderSum;
        private TextView queryOrderDelivery;
        private TextView queryOrderInsertDate;
        private TextView queryOrderStatus;

        OrderHolder(View view) {
            queryOrderCode = view.findViewById(R.id.queryOrderCode);
            queryOrderSum = view.findViewById(R.id.queryOrderSum);
            queryOrderDelivery = view.findViewById(R.id.queryOrderDelivery);
            queryOrderInsertDate = view.findViewById(R.id.queryOrderInsertDate);
            queryOrderStatus = view.findViewById(R.id.queryOrderStatus);
            queryOrderCopy = view.findViewById(R.id.queryOrderCopy);
            queryOrderDivider = view.findViewById(R.id.queryOrderDivider);
        }

        /**
         * Clears the texts and hides the divider. getView then shows the divider again only on the
         * last row.
         */
        void initiate() {
            queryOrderDivider.setVisibility(View.GONE);
            queryOrderCode.setText(null);
            queryOrderSum.setText(null);
            queryOrderDelivery.setText(null);
            queryOrderInsertDate.setText(null);
            queryOrderStatus.setText(null);
        }

        /**
         * A new listener is set on every bind and captures this row's code, so a recycled row's
         * copy button copies the order now shown. A short toast confirms the copy.
         */
        public void setCode(String code) {
            queryOrderCode.setText(code);
            queryOrderCopy.setOnClickListener(v -> {
                AppUtils.clipboard(code);
                MyToast.makeShort(x.app(), R.string.home_copied).show();
            });
        }
    }
}
