package com.app.android.concentrated.transportation.views.fragments;

import android.view.LayoutInflater;
import android.view.View;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.adapter.MyHomeFunctionAdapter;
import com.app.android.concentrated.transportation.views.activities.basic.FragmentBase;
import com.app.android.concentrated.transportation.views.activities.cargo.ActivityCargoClaim;
import com.app.android.concentrated.transportation.views.activities.pack.ActivityPack;
import com.app.android.concentrated.transportation.views.activities.pack.ActivityTracking;
import com.app.android.concentrated.transportation.views.widgets.adapterview.MyGridView;

/**
 * Home tab: the function tiles open the parcel claim, packing and order tracking.
 */
public class MainHome extends FragmentBase {

    @Override
    protected void onSetContentView() {
        super.onSetContentView();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.main_home, null);
        bindView(view);
        setContent(view);
    }

    private void bindView(View v) {
        MyGridView homeFunction = v.findViewById(R.id.homeFunction);
        homeFunction.setAdapter(new MyHomeFunctionAdapter(getActivity()));
        homeFunction.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    mineIntent(ActivityCargoClaim.class);
                    break;
                case 1:
                    mineIntent(ActivityPack.class);
                    break;
                default:
                    intent.setClass(getActivity(), ActivityTracking.class);
                    startActivity(intent);
                    break;
            }
        });
    }
}
