package com.app.android.concentrated.transportation.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.android.concentrated.transportation.R;

/**
 * 下拉刷新 + 上拉加載更多。只有一個子控件（可滾動的列表）；
 * 設置了加載監聽才會加載更多：子控件已滾到底再向上拖動時觸發一次，直到 finishLoadMore / finishRefresh
 * */
public class MyCommonRefreshLayout extends SwipeRefreshLayout {

    private OnLoadMoreListener loadMoreListener;
    private boolean enableLoadMore = true;
    private boolean loading;
    private boolean noMoreData;
    private final int touchSlop;
    private float downY;
    private View target;

    public MyCommonRefreshLayout(Context context) {
        this(context, null);
    }

    public MyCommonRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setColorSchemeResources(R.color.colorTheme);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // 刷新圈是構造時加入的第一個子控件，列表在最後；刷新時刷新圈會被 bringToFront 移到最後，故在此記下列表
        target = getChildAt(getChildCount() - 1);
    }

    public void setOnRefreshListener(OnPullRefreshListener listener) {
        super.setOnRefreshListener(listener == null ? null : () -> listener.onRefresh(this));
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setEnableLoadMore(boolean enable) {
        enableLoadMore = enable;
    }

    /** 結束刷新，並重置“沒有更多數據” */
    public void finishRefresh() {
        setRefreshing(false);
        loading = false;
        noMoreData = false;
    }

    public void finishLoadMore() {
        setRefreshing(false);
        loading = false;
    }

    public void finishLoadMoreWithNoMoreData() {
        finishLoadMore();
        noMoreData = true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (downY - ev.getY() > touchSlop) checkLoadMore();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void checkLoadMore() {
        if (loadMoreListener == null || !enableLoadMore || loading || noMoreData || isRefreshing()) return;
        if (target == null || target.canScrollVertically(1)) return;
        loading = true;
        setRefreshing(true);
        loadMoreListener.onLoadMore(this);
    }

    public interface OnPullRefreshListener {
        void onRefresh(MyCommonRefreshLayout refreshLayout);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(MyCommonRefreshLayout refreshLayout);
    }
}
