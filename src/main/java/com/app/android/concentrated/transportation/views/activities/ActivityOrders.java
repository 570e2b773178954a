/*
 * Hosts a single QueryOne fragment in the ordersCan container, and closes the screen on back.
 */
package com.app.android.concentrated.transportation.views.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentTransaction;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.fragments.query.QueryOne;

public class ActivityOrders extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders);
		ExitApp.getInstance().addActivity(this);
		AppUtils.setColor(this);
		onFitStatusText(true);
		initiate();
	}

	private void initiate() {
		// A recreated screen already holds its restored QueryOne.
		if (getSupportFragmentManager().findFragmentById(R.id.ordersCan) != null) return;
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.ordersCan, new QueryOne());
		// commitAllowingStateLoss lets the add go through without throwing even if the activity's
		// state has already been saved; the add itself may then be lost if that saved state is
		// restored.
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity directly and reports the event as handled.
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters from ExitApp, pairing with the addActivity call in onCreate.
		ExitApp.getInstance().remove(this);
	}
}
