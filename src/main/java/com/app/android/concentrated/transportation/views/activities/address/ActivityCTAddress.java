/*
 * Shows a read-only address passed in the ADDRESS_INFO bundle extra under the keys CT_NAME,
 * CT_PHONE, CT_REGION, CT_ADDRESS and CT_POST_CODE. Each field has a handler that copies its value
 * to the clipboard through AppUtils.clipboard and shows a copied toast. ctOneKey copies the
 * bundle's ADDRESS entry instead.
 */
package com.app.android.concentrated.transportation.views.activities.address;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyToast;

public class ActivityCTAddress extends ActivityBase {
    /**
     * Set in initiate from the intent and read by every copy handler. initiate reads it without a
     * null check, so the caller has to supply this bundle.
     */
    private Bundle ADDRESS_INFO;

    private TextView ctAddressName;
    private TextView ctAddressPhone;
    private TextView ctAddress;
    private TextView ctRegion;
    private TextView ctAddressPostCode;

    private void bindView() {
        ctAddressName = findViewById(R.id.ctAddressName);
        ctAddressPhone = findViewById(R.id.ctAddressPhone);
        ctAddress = findViewById(R.id.ctAddress);
        ctRegion = findViewById(R.id.ctRegion);
        ctAddressPostCode = findViewById(R.id.ctAddressPostCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_c_t_address);
        ExitApp.getInstance().addActivity(this);
        AppUtils.setColor(this);
        onFitStatusText(true);

        bindView();

        initiate();
    }

    private void initiate() {
        ADDRESS_INFO = getIntent().getBundleExtra("ADDRESS_INFO");
        ctAddressName.setText(ADDRESS_INFO.getString("CT_NAME"));
        ctAddressPhone.setText(ADDRESS_INFO.getString("CT_PHONE"));
        ctRegion.setText(ADDRESS_INFO.getString("CT_REGION"));
        ctAddress.setText(ADDRESS_INFO.getString("CT_ADDRESS"));
        ctAddressPostCode.setText(ADDRESS_INFO.getString("CT_POST_CODE"));
    }

    /**
     * Each copy handler copies one bundle value and shows a toast, and does nothing when the
     * bundle is null.
     */
    public void ctCopyName(View v) {
        if (ADDRESS_INFO != null) {
            AppUtils.clipboard(ADDRESS_INFO.getString("CT_NAME"));
            MyToast.makeShort(getApplicationContext(), R.string.home_copied).show();
        }
    }

    public void ctCopyPhone(View v) {
        if (ADDRESS_INFO != null) {
            AppUtils.clipboard(ADDRESS_INFO.getString("CT_PHONE"));
            MyToast.makeShort(getApplicationContext(), R.string.home_copied).show();
        }
    }

    public void ctCopyAddress(View v) {
        if (ADDRESS_INFO != null) {
            AppUtils.clipboard(ADDRESS_INFO.getString("CT_ADDRESS"));
            MyToast.makeShort(getApplicationContext(), R.string.home_copied).show();
        }
    }

    public void ctCopyRegion(View v) {
        if (ADDRESS_INFO != null) {
            AppUtils.clipboard(ADDRESS_INFO.getString("CT_REGION"));
            MyToast.makeShort(getApplicationContext(), R.string.home_copied).show();
        }
    }

    public void ctCopyPost(View v) {
        if (ADDRESS_INFO != null) {
            AppUtils.clipboard(ADDRESS_INFO.getString("CT_POST_CODE"));
            MyToast.makeShort(getApplicationContext(), R.string.home_copied).show();
        }
    }

    /**
     * Copies the ADDRESS entry, a key separate from the five displayed fields, so the caller must
     * put it in the bundle for anything to be copied.
     */
    public void ctOneKey(View v) {
        if (ADDRESS_INFO != null) {
            AppUtils.clipboard(ADDRESS_INFO.getString("ADDRESS"));
            MyToast.makeShort(getApplicationContext(), R.string.home_copied).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on ACTION_DOWN simply closes the screen.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;
                default:
                    break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the addActivity call in onCreate.
        ExitApp.getInstance().remove(this);
    }
}
