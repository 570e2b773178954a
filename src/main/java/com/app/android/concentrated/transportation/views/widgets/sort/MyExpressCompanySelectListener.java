package com.app.android.concentrated.transportation.views.widgets.sort;

import com.app.android.concentrated.transportation.models.beans.ExpressFirmBean;

/**
 * Row click of the express firm list.
 */
public interface MyExpressCompanySelectListener {
    void onExpressSelect(int position, ExpressFirmBean bean);
}
