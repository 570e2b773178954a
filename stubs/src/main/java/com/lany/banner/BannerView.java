// Stand-in for the com.lany.banner carousel view: only the members this app calls, written from the app's callers.
package com.lany.banner;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/** A swipeable row of pictures (no auto-advance) with the current page's title at the bottom. */
public class BannerView extends FrameLayout {

    private final ViewPager pager;
    private final TextView titleText;

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        titleText = new TextView(context);
        titleText.setTextColor(Color.WHITE);
        titleText.setBackgroundColor(0x66000000);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        titleText.setPadding(pad, pad / 2, pad, pad / 2);
        titleText.setVisibility(GONE);
        addView(titleText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** Shows one page per item; an empty list shows nothing. */
    public <T> void setAdapter(final BannerAdapter<T> adapter) {
        // A copy, so later changes to the caller's list cannot upset the ViewPager.
        final List<T> items = new ArrayList<>(adapter.list);
        pager.clearOnPageChangeListeners();
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, final int position) {
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setOnClickListener(v -> adapter.onItemClicked(position, items.get(position)));
                container.addView(imageView);
                adapter.bindImage(imageView, items.get(position));
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(adapter, items, position);
            }
        });
        showTitle(adapter, items, pager.getCurrentItem());
    }

    private <T> void showTitle(BannerAdapter<T> adapter, List<T> items, int position) {
        titleText.setText(null);
        if (position < items.size()) {
            adapter.bindTitle(titleText, items.get(position));
        }
        titleText.setVisibility(TextUtils.isEmpty(titleText.getText()) ? GONE : VISIBLE);
    }
}
