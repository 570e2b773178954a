/*
 * Runs a 22-page illustrated guide in a ViewPager, with left and right arrow views and a button
 * that opens a WhatsApp chat. initiate() builds one ImageView per drawable and hands both arrays
 * to GuidePagerAdapter, which loads each page's drawable with Glide when the pager asks for it. A
 * page-change listener records the shown page in currentIndex and hides the arrow that cannot move
 * further; guideToLeft and guideToRight read that index to step one page. The WhatsApp number is
 * read from AppAssets under WHATS_APP_PHONE, the key ActivityLinkService writes after its server
 * request.
 */
package com.app.android.concentrated.transportation.views.activities.party;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyImageHolderView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.xutils.x;

public class ActivityGuide extends ActivityBase {
    private ViewPager guidePager;
    private MyImageHolderView guideLeft, guideRight;

    /**
     * Index of the page last reported by onPageSelected; it starts at 0 to match the first page.
     */
    private int currentIndex;

    private void bindView() {
        guidePager = findViewById(R.id.guidePager);
        guideLeft = findViewById(R.id.guideLeft);
        guideRight = findViewById(R.id.guideRight);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        ExitApp.getInstance().addActivity(this);

        AppUtils.setCustomColor(this, R.color.colorTheme);
        bindView();

        initiate();
    }

    public void guideToLeft(View v) {
        // On the first page the pager is set to the same index, so the click has no visible
        // effect; otherwise it moves back one page.
        if (currentIndex == 0) {
            guidePager.setCurrentItem(currentIndex);
        } else {
            guidePager.setCurrentItem(currentIndex - 1);
        }
    }

    public void guideToRight(View v) {
        // The last valid index is getCount() - 1; for the 22 guide pages that is 21, where the
        // click keeps the pager on page 21.
        if (currentIndex == Objects.requireNonNull(guidePager.getAdapter()).getCount() - 1) {
            guidePager.setCurrentItem(currentIndex);
        } else {
            guidePager.setCurrentItem(currentIndex + 1);
        }
    }

    public void guideService(View v) {
        Toast.makeText(x.app(), R.string.link_what_app_waiting, Toast.LENGTH_SHORT).show();

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The number comes from AppAssets under WHATS_APP_PHONE, stored by ActivityLinkService
        // when its getSystemInfo request succeeds.
        intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + AppAssets.getString("WHATS_APP_PHONE", null)));
        startActivity(intent);
    }

    private void initiate() {
        int images[] = {R.drawable.drawable_guide_1, R.drawable.drawable_guide_2, R.drawable.drawable_guide_3, R.drawable.drawable_guide_4,
                R.drawable.drawable_guide_5, R.drawable.drawable_guide_6, R.drawable.drawable_guide_7, R.drawable.drawable_guide_8,
                R.drawable.drawable_guide_9, R.drawable.drawable_guide_10, R.drawable.drawable_guide_11, R.drawable.drawable_guide_12,
                R.drawable.drawable_guide_13, R.drawable.drawable_guide_14, R.drawable.drawable_guide_15, R.drawable.drawable_guide_16,
                R.drawable.drawable_guide_17, R.drawable.drawable_guide_18, R.drawable.drawable_guide_19, R.drawable.drawable_guide_20,
                R.drawable.drawable_guide_21, R.drawable.drawable_guide_22};

        ArrayList<ImageView> viewList = new ArrayList<>();
        // One view is made per drawable, so the adapter's count equals the number of images; the
        // image itself is loaded later in instantiateItem.
        for (int image : images) {
            ImageView view = new ImageView(this);
            view.setEnabled(true);
            // FIT_XY stretches each guide picture to fill the whole page, ignoring its aspect
            // ratio.
            view.setScaleType(ImageView.ScaleType.FIT_XY);

            viewList.add(view);
        }

        guidePager.setAdapter(new GuidePagerAdapter(images, viewList));
        guidePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                // The left arrow is hidden on the first page and the right arrow on the last; with
                // 22 pages, position 21 hides the right arrow and position 0 hides the left.
                guideLeft.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
                guideRight.setVisibility(Objects.requireNonNull(guidePager.getAdapter()).getCount() - 1 != position ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ExitApp.getInstance().remove(this);
    }

    /**
     * Adapter that reuses prebuilt ImageViews as page objects and loads each page's drawable from
     * the images array by position.
     */
    private static class GuidePagerAdapter extends PagerAdapter {
        private int images[];
        private List<ImageView> viewList;
        private ViewGroup.LayoutParams params;

        GuidePagerAdapter(int image[], List<ImageView> views) {
            images = image;
            viewList = views;
            // Shared by every page so each added view fills the pager.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the view itself as the page key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Only four image views are cycled through for all pages
            final ImageView mImageView = viewList.get(position % 4);
            container.addView(mImageView, params);

            // Glide uses the application context, so the load is tied to the app rather than this
            // activity; images[position] picks the drawable for that page.
            Glide.with(x.app()).load(images[position]).into(mImageView);
            return mImageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the same list entry that instantiateItem added for this position, using the
            // same index formula.
            container.removeView(viewList.get(position % 4));
        }

    }
}
