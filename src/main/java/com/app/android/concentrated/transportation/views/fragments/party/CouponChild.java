/*
 * Shows one tab of coupons for the current token as a paged, pull-to-refresh list. The tab index
 * in the arguments picks a status filter. pageOne and loadMore set page and call onReqStart, which
 * posts coupon/getLists with token, page, status and a limit of 10 through a RequestManager made
 * on first use. That manager reports back through the NetworkRequestCallBack methods: onReqSuccess
 * parses a JSON array into COUPON_LIST and refreshes the adapter, onReqFailure steps page back,
 * and onReqFinish closes the refresh or load-more indicator. The adapter reads COUPON_LIST and
 * status on every bind.
 */
package com.app.android.concentrated.transportation.views.fragments.party;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.beans.CouponBean;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.FragmentBase;
import com.app.android.concentrated.transportation.views.widgets.MyCommonRefreshLayout;
import com.app.android.concentrated.transportation.views.widgets.MyFakeBoldTextView;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Map;

import org.xutils.common.util.DensityUtil;
import org.xutils.x;

public class CouponChild extends FragmentBase implements NetworkRequestCallBack {

    /**
     * 组件
     *
     * @see CouponChild#bindView(View)
     */
    private ListView fragmentList;
    private MyCommonRefreshLayout fragmentRefresh;
    /**
     * 数据源
     *
     * @see CouponChild#onReqSuccess(String)
     */
    private ArrayList<CouponBean> COUPON_LIST = new ArrayList<>();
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
            // The row count tracks COUPON_LIST directly, so new rows only appear after
            // onReqSuccess calls notifyDataSetChanged.
            return COUPON_LIST.size();
        }

        /**
         * 获取 item
         * @param position 物品 ID
         * @return 物品
         */
        @Override
        public Object getItem(int position) {
            return COUPON_LIST.get(position);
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            CouponHolder holder;
            // The holder rides on the view's tag, so a reused row skips findViewById and the
            // height calculation in the CouponHolder constructor.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_coupon, parent, false);
                holder = new CouponHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CouponHolder) convertView.getTag();
                // A recycled row still shows the previous coupon's texts and mask, so they are
                // cleared before rebinding.
                holder.initiate();
            }
            //获取数据
            if (status.equals("1")) Glide.with(x.app()).load(R.drawable.drawable_coupon_able).into(holder.couponMask);
            else Glide.with(x.app()).load(R.drawable.drawable_coupon_unable).into(holder.couponMask);
            // Colors are reset on every bind. The mask shows the able drawable only for status "1"
            // and the unable drawable for "2" and "3".
            holder.couponName.setTextColor(Color.WHITE);
            holder.couponTip.setTextColor(Color.WHITE);
            holder.couponSum.setTextColor(Color.WHITE);
            holder.couponDeadline.setTextColor(Color.WHITE);
            holder.couponName.setText(AppUtils.getDesc(
                    COUPON_LIST.get(position).getName(),
                    COUPON_LIST.get(position).getCondition()
            ));
            holder.setCouponSum(COUPON_LIST.get(position));
            holder.couponDeadline.setText(AppUtils.mosaicString(
                    "使用期限：", COUPON_LIST.get(position).getExpire_date()
            ));
            return convertView;
        }
    };
    /**
     * 网络请求
     *
     * @see CouponChild#onReqStart()
     */
    private RequestManager manager;
    /**
     * 分页控制 && 查询条件
     *
     * @see CouponChild#pageOne()
     */
    private int page;
    /**
     * Sent as the status parameter. Only "1", "2" or "3" are ever assigned, and "1" also selects
     * the able mask in getView.
     */
    private String status = "1";
    /**
     * Read only by onReqFinish for pages after the first, to choose between ending a load-more and
     * marking the list exhausted.
     */
    private boolean hasMore;

    /**
     * Maps tab 0, 1, 2 to status "1", "2", "3". Any other index matches no case and leaves status
     * unchanged, which is "1" on a fresh instance.
     */
    private void setCouponType(int couponType) {
        switch (couponType) {
            case 0 : status = "1"; break;
            case 1 : status = "2"; break;
            case 2 : status = "3"; break;
        }
    }

    /**
     * The tab index is kept in the arguments, which a recreated fragment keeps too.
     * onSetContentView sets the status from it before the view is built, so the first request
     * already carries the right filter.
     */
    public static CouponChild newInstance(int couponType) {
        CouponChild fragment = new CouponChild();
        Bundle arguments = new Bundle();
        arguments.putInt("CARGO_TYPE", couponType);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * 绑定视图
     *
     * @param view View
     *
     * @see #initiate()
     */
    private void bindView(View view) {
        fragmentRefresh = view.findViewById(R.id.fragmentRefresh);
        fragmentList = view.findViewById(R.id.fragmentList);
    }

    @Override
    protected void onSetContentView() {
        super.onSetContentView();
        // requireArguments throws IllegalStateException when the fragment has no arguments, so
        // instances have to come from newInstance.
        setCouponType(requireArguments().getInt("CARGO_TYPE"));
        //填充布局
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_refresh, null);
        this.bindView(view);
        // initiate starts the first request and uses both views, so bindView has to run before it.
        this.initiate();
        setContent(view);
    }

    /**
     * Wires refresh to pageOne and load-more to loadMore, attaches the adapter, then shows the
     * loading layer and fetches page 1. Row clicks do nothing.
     */
    private void initiate() {
        fragmentRefresh.setOnRefreshListener(refreshLayout -> pageOne());
        fragmentRefresh.setOnLoadMoreListener(refreshLayout -> loadMore());
        fragmentList.setAdapter(adapter);
        fragmentList.setOnItemClickListener((parent, view, position, id) -> {});
        onShowLoading();
        pageOne();
    }

    private void pageOne() {
        // A page of 1 makes onReqSuccess clear the list before adding, so a refresh replaces rows
        // instead of appending to them.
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
        // page and status are read at send time, at ten rows per page. The same manager serves
        // every request until onDestroy releases it.
        param.put("action", "coupon/getLists");
        param.put("token", getToken());
        param.put("page", page);
        param.put("status", this.status);
        param.put("limit", 10); //每页大小
        //请求参数
        manager.addReqParams(param);
        manager.request();
    }

    /**
     * The body must be a JSON array; anything else makes getAsJsonArray throw before COUPON_LIST
     * changes. hasMore is true only on page 2 or later when that page returned rows, e.g. page 3
     * with zero rows gives false.
     */
    @Override
    public void onReqSuccess(String response) {
        //Gson Handler
        JsonArray jsonArray = JsonParser.parseString(response).getAsJsonArray();
        Gson gson = new Gson();
        // Page 1 replaces the list and later pages append to it: 10 rows from page 1 then 4 from
        // page 2 leave 14.
        if (page == 1) COUPON_LIST.clear(); //需要刷新
        for (JsonElement item : jsonArray) {
            CouponBean bean = gson.fromJson(item, CouponBean.class);
            COUPON_LIST.add(bean); //将数据添加至数据源(COUPON_LIST)
        }
        //hasMore
        hasMore = page > 1 && jsonArray.size() > 0;
        //adapter
        adapter.notifyDataSetChanged();
        //隐藏 None Layout 控制 && 关闭 Loading Layout
        if (COUPON_LIST.size() == 0) onShowNone();
        else onHideNone();
        // The empty view depends on the whole list, not on this page, so an empty later page keeps
        // the earlier rows visible.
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
        if (page == 1) fragmentRefresh.finishRefresh();
        else {
            if (hasMore) fragmentRefresh.finishLoadMore();
            else fragmentRefresh.finishLoadMoreWithNoMoreData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases and clears the manager; onReqStart would build a new one if it ran again.
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
    }

    /**
     * View Holder {@link ListView} 优化
     */
    private static class CouponHolder {
        private ImageView couponMask;
        private final MyFakeBoldTextView couponTip;
        private final TextView couponName;
        private final MyFakeBoldTextView couponSum;
        private final TextView couponDeadline;

        CouponHolder(View view) {
            couponMask = view.findViewById(R.id.couponMask);
            couponTip = view.findViewById(R.id.couponTip);
            couponName = view.findViewById(R.id.couponName);
            couponSum = view.findViewById(R.id.couponSum);
            couponDeadline = view.findViewById(R.id.couponDeadline);
            // The mask keeps a 690:213 ratio to the screen width minus 24dp. With a 1080px screen
            // and dip2px(24) returning 72, (1080 - 72) * 213 / 690 = 311px. Multiplying first
            // keeps integer division from dropping the fraction until the end.
            int height = (DensityUtil.getScreenWidth() - DensityUtil.dip2px(24))
                    * 213 / 690; //按 690:213 的宽高比
            // These new params replace the ones from the layout XML.
            couponMask.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }

        /**
         * Type 1 shows the amount with the 元 suffix; any other type shows the discount with the 折
         * suffix.
         */
        public void setCouponSum(CouponBean bean) {
            if (bean.getType() == 1) couponSum.setText(AppUtils.mosaicString(bean.getAmount(), "元優惠券"));
            else couponSum.setText(AppUtils.mosaicString(bean.getDiscount(), "折優惠券"));
        }

        /**
         * Clears the texts and image that getView rewrites. Colors and couponTip are left as they
         * are.
         */
        void initiate() {
            couponName.setText(null);
            couponSum.setText(null);
            couponDeadline.setText(null);
            couponMask.setImageDrawable(null);
        }
    }
}
