/*
 * Shows the child_query_three layout as this fragment's content, with no data loading, listeners
 * or state. bindView and initiate are empty, and onSetContentView calls them after inflating and
 * before setContent.
 */
package com.app.android.concentrated.transportation.views.fragments.query;

import android.view.LayoutInflater;
import android.view.View;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.views.activities.basic.FragmentBase;

public class QueryThree extends FragmentBase {

    /**
     * 绑定视图
     *
     * @param view View
     *
     * @see #initiate()
     */
    private void bindView(View view) {
    }

    @Override
    protected void onSetContentView() {
        super.onSetContentView();
        //填充布局
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.child_query_three, null);
        this.bindView(view);
        this.initiate();
        setContent(view);
    }

    private void initiate() {
    }
}
