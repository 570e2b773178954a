/*
 * Shows the user's coupons as a row of tabs over a swipeable pager, with one CouponChild fragment
 * per entry of the coupon_type string array. onCreate registers the screen with the shared ExitApp
 * instance, styles the status bar, binds the views and then builds the pages in initiate(), so
 * initiate() must run after bindView(). Two listeners keep the tab strip and the pager showing the
 * same index. onDestroy removes the screen from ExitApp.
 */
package com.app.android.concentrated.transportation.views.activities.party;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.adapter.MyFragmentPagerAdapter;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.fragments.party.CouponChild;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityCoupon extends ActivityBase {
    private TabLayout couponTab;
    private ViewPager couponPager;

    private void bindView() {
        couponTab = findViewById(R.id.couponTab);
        couponPager = findViewById(R.id.couponPager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        ExitApp.getInstance().addActivity(this);

        AppUtils.setColor(this);
        onFitStatusText(true);
        bindView();

        initiate();
    }

    private void initiate() {
        ArrayList<Fragment> fragments = new ArrayList<>();
        // Tab labels and page count both come from this resource array, so adding an entry there
        // adds a tab and a page together.
        List<String> tabArrays = Arrays.asList(getResources().getStringArray(R.array.coupon_type));

        TabLayout.Tab currentTab;
        for (String string : tabArrays) {
            currentTab = couponTab.newTab();
            currentTab.setText(string);
            couponTab.addTab(currentTab);

            // The fragment gets the label's position in the array, so tab i and page i stay in the
            // same order.
            fragments.add(CouponChild.newInstance(tabArrays.indexOf(string)));
        }

        couponPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments));
        // Swiping the pager moves the tab selection to match.
        couponPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(couponTab));
        couponTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tapping a tab moves the pager to that tab's index; with the listener above this
                // keeps the two in step both ways.
                couponPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        couponPager.setCurrentItem(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the press-down of the back key is consumed and closes the screen; every other key
        // event goes to the default handling.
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
}
