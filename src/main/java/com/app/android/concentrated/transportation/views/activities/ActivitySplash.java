/*
 * Plays an entry animation on the icon container and, when it ends, starts ActivityMain using the
 * intent inherited from ActivityBase. The window does not fit system windows, and a back press is
 * kept from reaching the superclass while the splash runs.
 */
package com.app.android.concentrated.transportation.views.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.bumptech.glide.Glide;

public class ActivitySplash extends ActivityBase {

	private ImageView splashIcon;

	private LinearLayout splashCan;

	private void bindView() {
		splashIcon = findViewById(R.id.splashIcon);
		splashCan = findViewById(R.id.splashCan);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		setFitsSystemWindows(false);
		ExitApp.getInstance().addActivity(this);
		bindView();
		onStartAnim();
	}

	private void onStartAnim() {
		// Glide loads the launcher mipmap using the application context, so the request follows
		// the application's lifecycle rather than this activity's.
		Glide.with(getApplicationContext()).load(R.mipmap.ic_launcher).into(splashIcon);
		Animation animation = AnimationUtils.loadAnimation(getApplication(), R.anim.animation_launcher_enter);
		splashCan.startAnimation(animation);
		// The listener is attached after startAnimation. onAnimationEnd is the only callback that
		// does anything, and it calls next().
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				next();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	private void next() {
		// Reuses the intent field from ActivityBase, so any extras already on it are carried to
		// ActivityMain.
		intent.setClass(this, ActivityMain.class);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
			// Returning false here without calling super skips the base class's back handling for
			// this press.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ExitApp.getInstance().remove(this);
	}
}
