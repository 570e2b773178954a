/*
 * Screen that shows one tab and one CargoChild page for each entry in the cargo_type string array,
 * keeping the TabLayout and ViewPager in step in both directions. It registers with ExitApp in
 * onCreate and removes itself in onDestroy, and the back key simply finishes it.
 */
package com.app.android.concentrated.transportation.views.activities.cargo;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.adapter.MyFragmentPagerAdapter;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.fragments.cargo.CargoChild;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityCargo extends ActivityBase
{
    /*标签条*/
    private TabLayout cargoTab;
    /*内容*/
    private ViewPager cargoPager;


    /**
     * 绑定视图
     * */
    private void bindView()
    {
        cargoTab = findViewById(R.id.cargoTab);
        cargoPager = findViewById(R.id.cargoPager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before bindView, since the tab bar and pager exist only once this layout is
        // added to the base frame.
        setContentView(R.layout.activity_cargo);

        ExitApp.getInstance().addActivity(this);

        AppUtils.setColor(this);
        onFitStatusText(true);
        bindView();
        initiate();
    }

    /**
     * 初始化
     * */
    private void initiate()
    {
        ArrayList<Fragment> fragments = new ArrayList<>();
        List<String > tabs = Arrays.asList(getResources().getStringArray(R.array.cargo_type));
        for(String s : tabs)
        {
            TabLayout.Tab tab = cargoTab.newTab();
            tab.setText(s);
            cargoTab.addTab(tab);
            // Each page gets the position of its title in the array, found by indexOf; with titles
            // A, B and C the pages receive 0, 1 and 2.
            fragments.add(CargoChild.newInstance(tabs.indexOf(s)));
        }

        cargoPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(),fragments));
        // Swiping the pager selects the matching tab; the listener below does the reverse, moving
        // the pager when a tab is tapped.
        cargoPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(cargoTab));
        cargoTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                cargoPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });
        cargoPager.setCurrentItem(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back on key down finishes the screen and returns true, so the default back handling does
        // not also run.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (KeyEvent.KEYCODE_BACK == keyCode)
            {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Paired with addActivity in onCreate so ExitApp does not keep a destroyed screen.
        ExitApp.getInstance().remove(this);
    }
}
