/*
 * Builds the product-list tab: a fixed header image, a one-slide banner and a grid of products
 * that is filled page by page from the server. onSetContentView binds views, wires the grid,
 * banner and refresh layout, then requests page 1. Pull-to-refresh and load-more change the shared
 * page counter and call onReqStart, and the RequestManager answers through this class's
 * NetworkRequestCallBack methods. onReqSuccess fills MALL_LIST for the adapter, and onReqFinish
 * closes the refresh or load-more state based on the same page counter.
 */
package com.app.android.concentrated.transportation.views.fragments;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.beans.BannerBean;
import com.app.android.concentrated.transportation.models.beans.MallBean;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.FragmentBase;
import com.app.android.concentrated.transportation.views.activities.party.ActivityMallDetail;
import com.app.android.concentrated.transportation.views.widgets.MyCommonRefreshLayout;
import com.app.android.concentrated.transportation.views.widgets.adapterview.MyGridView;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lany.banner.BannerAdapter;
import com.lany.banner.BannerView;

import java.util.ArrayList;
import java.util.Map;

import org.xutils.common.util.DensityUtil;
import org.xutils.x;

public class MainMall extends FragmentBase implements NetworkRequestCallBack {

    private ImageView mallHead;
    private BannerView mallBanner;
    private MyGridView mallList;
    private MyCommonRefreshLayout mallRefresh;

    private RequestManager manager;
    /**
     * 1-based page of the latest request; pageOne sets it to 1, loadMore raises it, and a failed
     * later page lowers it again.
     */
    private int page;
    /**
     * Set in onReqSuccess and read in onReqFinish to choose between a normal load-more end and a
     * no-more-data end; it stays false after any page-1 response.
     */
    private boolean hasMore;
    /**
     * Backing list shared by the adapter, the item-click listener and onReqSuccess; only a page-1
     * response clears it, later pages append.
     */
    private final ArrayList<MallBean> MALL_LIST = new ArrayList<>();

    @Override
    protected void onSetContentView() {
        super.onSetContentView();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.main_mall, null);
        // bindView must run before initiate, since initiate uses mallList, mallBanner and
        // mallRefresh.
        bindView(view);
        initiate();
        setContent(view);
    }

    private void bindView(View v) {
        // Spacer as tall as the status bar, so the content below starts under it.
        v.findViewById(R.id.mallStatus).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.getStatusHeight()));
        mallHead = v.findViewById(R.id.mallHead);
        // Header image keeps a 750:311 aspect ratio
        int headHeight = DensityUtil.getScreenWidth() * 311 / 750;
        // Multiplying before dividing keeps the ratio: a 1080 px wide screen gives 1080 * 311 /
        // 750 = 447 px, where 1080 / 750 * 311 would give 311.
        mallHead.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headHeight));
        Glide.with(x.app()).load(R.drawable.drawable_mall_header).into(mallHead);
        mallBanner = v.findViewById(R.id.mallBanner);
        // Width is the screen less 24 dp; height is 4/20 of the screen, divided first, so 2340 px
        // gives 2340 / 20 = 117, then 117 * 4 = 468 px.
        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(DensityUtil.getScreenWidth() - DensityUtil.dip2px(24), DensityUtil.getScreenHeight() / 20 * 4);
        bannerParams.gravity = Gravity.CENTER_HORIZONTAL;
        mallBanner.setLayoutParams(bannerParams);
        mallList = v.findViewById(R.id.mallList);
        mallRefresh = v.findViewById(R.id.mallRefresh);
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return MALL_LIST.size();
        }

        @Override
        public Object getItem(int position) {
            return MALL_LIST.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MallHolder holder;
            // A new row inflates its layout and keeps a MallHolder as its tag; a recycled row
            // reuses that holder.
            if (null == convertView) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_mall_commodity, parent, false);
                holder = new MallHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MallHolder) convertView.getTag();
                // Clears the previous row's image and texts, so old content doesn't show while
                // Glide loads the new image.
                holder.initiate();
            }
            // Every field is read from MALL_LIST at the same position that getCount counted.
            Glide.with(x.app()).load(MALL_LIST.get(position).getImage()).into(holder.mallImage);
            holder.mallName.setText(MALL_LIST.get(position).getName());
            holder.mallPrice.setText(MALL_LIST.get(position).getPrice());
            return convertView;
        }
    };

    /**
     * Caches one grid cell's views so a recycled row doesn't search them again.
     */
    private static class MallHolder {

        private ImageView mallImage;
        private TextView mallName;
        private TextView mallBuy;
        private TextView mallPrice;

        MallHolder(View v) {
            mallImage = v.findViewById(R.id.mallImage);
            mallName = v.findViewById(R.id.mallName);
            mallBuy = v.findViewById(R.id.mallBuy);
            mallPrice = v.findViewById(R.id.mallPrice);
            // Image height is half of the screen width less 34 dp: at density 3 on a 1080 px
            // screen, (1080 - 102) / 2 = 489 px.
            mallImage.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (DensityUtil.getScreenWidth() - DensityUtil.dip2px(34)) / 2));
        }

        void initiate() {
            mallImage.setImageDrawable(null);
            mallName.setText(null);
            mallPrice.setText(null);
        }
    }

    private void initiate() {
        mallList.setAdapter(adapter);
        // The clicked position indexes MALL_LIST, and its id goes to the detail screen as
        // MALL_DETAIL_ID.
        mallList.setOnItemClickListener((parent, view, position, id) -> {
            intent.setClass(getActivity(), ActivityMallDetail.class);
            intent.putExtra("MALL_DETAIL_ID", MALL_LIST.get(position).getId());
            startActivity(intent);
        });
        // The banner gets one local drawable rather than server data.
        ArrayList<BannerBean> list = new ArrayList<>();
        BannerBean bean = new BannerBean();
        bean.setIcon(R.drawable.drawable_mall_banner);
        list.add(bean);
        // Prepares roundOption, which bindImage applies, so it runs before the banner adapter is
        // set.
        initRoundOption();
        mallBanner.setAdapter(new BannerAdapter<BannerBean>(list) {

            @Override
            public void bindTitle(TextView titleText, BannerBean item) {
            }

            @Override
            public void bindImage(ImageView imageView, BannerBean item) {
                Glide.with(x.app()).load(item.getIcon()).apply(roundOption).into(imageView);
            }

            @Override
            public void onItemClicked(int position, BannerBean item) {
            }
        });
        mallRefresh.setOnRefreshListener(layout -> pageOne());
        mallRefresh.setOnLoadMoreListener(layout -> loadMore());
        // The loading view shown here is hidden again by both onReqSuccess and onReqFailure.
        onShowLoading();
        pageOne();
    }

    private void pageOne() {
        page = 1;
        onReqStart();
    }

    private void loadMore() {
        // The page number advances before the request, so onReqSuccess sees the page that was
        // asked for.
        page += 1;
        onReqStart();
    }

    private void onReqStart() {
        if (null == manager) {
            // Created once and reused for every page, with this fragment as the callback.
            manager = new RequestManager(getActivity(), this);
        }
        // A fresh signed parameter map is built on every call, then filled with the action, token,
        // current page and a page size of 15.
        Map<String, Object> requestParams = SignUtil.getRequestParams();
        requestParams.put("action", "product/getLists");
        requestParams.put("token", getToken());
        requestParams.put("page", page);
        requestParams.put("limit", 15);
        manager.addReqParams(requestParams);
        manager.request();
    }

    @Override
    public void onReqSuccess(String result) {
        // The body must be a JSON array; any other JSON makes getAsJsonArray throw.
        JsonArray asJsonArray = JsonParser.parseString(result).getAsJsonArray();
        Gson gson = new Gson();
        if (1 == page) {
            MALL_LIST.clear();
        }
        for (JsonElement jsonElement : asJsonArray) {
            MallBean bean = gson.fromJson(jsonElement, MallBean.class);
            MALL_LIST.add(bean);
        }
        // Page 3 with 15 items gives true; page 3 with 0 items gives false, and so does any page-1
        // reply.
        hasMore = page > 1 && asJsonArray.size() > 0;
        adapter.notifyDataSetChanged();
        // Shows the empty view only when the list holds nothing after this response.
        if (0 == MALL_LIST.size()) {
            onShowNone();
        } else {
            onHideNone();
        }
        onHideLoading();
    }

    @Override
    public void onReqFailure(boolean isExpired, String errDesc) {
        // Failure leaves the list as it is and steps a load-more's page back, so the next
        // load-more asks for it again.
        if (page > 1) page--;
        onHideLoading();
    }

    @Override
    public void onReqFinish() {
        // Page 1 ends a pull-to-refresh; a later page ends load-more, marking the end when hasMore
        // is false.
        if (1 == page) {
            mallRefresh.finishRefresh();
        } else {
            if (hasMore) {
                mallRefresh.finishLoadMore();
            } else {
                mallRefresh.finishLoadMoreWithNoMoreData();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != manager) {
            // Released and set to null so no further callbacks reach this fragment after destroy.
            manager.destroy();
            manager = null;
        }
    }
}
