/*
 * Hosts the query tab: a login prompt shown only while logged out, above a child container that
 * holds QueryOne. onResume checks the login state again each time, so the prompt hides after a
 * return from login. initiate adds QueryOne only when the container is empty, which avoids a
 * second copy after the fragment is recreated.
 */
package com.app.android.concentrated.transportation.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.views.activities.account.ActivityLogin;
import com.app.android.concentrated.transportation.views.activities.basic.FragmentBase;
import com.app.android.concentrated.transportation.views.fragments.query.QueryOne;

public class MainQuery extends FragmentBase {

    private LinearLayout queryLoginCan;

    @Override
    protected void onSetContentView() {
        super.onSetContentView();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.main_query, null);
        bindView(view);
        initiate();
        setContent(view);
    }

    private void bindView(View v) {
        queryLoginCan = v.findViewById(R.id.queryLoginCan);
        v.findViewById(R.id.queryLogin).setOnClickListener(view -> queryLogin());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked in onResume rather than once, so coming back from the login screen updates the
        // prompt.
        queryLoginCan.setVisibility(hadLogin() ? View.GONE : View.VISIBLE);
    }

    private void queryLogin() {
        intent.setClass(getActivity(), ActivityLogin.class);
        startActivity(intent);
    }

    private void initiate() {
        // A recreated fragment already holds its restored QueryOne.
        if (getChildFragmentManager().findFragmentById(R.id.queryContainer) != null) return;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.queryContainer, new QueryOne());
        // Allowing state loss means the commit doesn't throw after state is saved, but then the
        // added QueryOne may not be restored.
        transaction.commitAllowingStateLoss();
    }
}
