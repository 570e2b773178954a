/*
 * Full-screen, swipeable viewer for the image paths passed in the "photos" string-array extra,
 * opened at the "index" extra. onInitView makes the status and navigation bars translucent and
 * builds the photo views. It then hands both lists to the pager adapter, which loads each path
 * with Glide into a reused view. The title shows the position over the total on each page change,
 * or the WATCHER_TITLE extra when there is only one photo, and opening and finish() use zoom
 * transitions.
 */
package com.app.android.concentrated.transportation.views.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.photoview.MyPhotoView;
import com.app.android.concentrated.transportation.views.widgets.photoview.MyPhotoViewPager;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.xutils.x;

public class ActivityWatcher extends ActivityBase implements ViewPager.OnPageChangeListener {

	/**
	 * Spacer sized to the status-bar height, so content below it clears the translucent status
	 * bar.
	 */
	private View watcherStatus;

	private TextView watcherTitle;

	private MyPhotoViewPager watcherPhoto;

	private ArrayList<MyPhotoView> photoViewList = new ArrayList<>();

	private List<String> photoLists = new ArrayList<>();

	/**
	 * Number of photos; a value of 1 switches the title to the fixed WATCHER_TITLE text.
	 */
	private int size = 0;

	private void bindView() {
		watcherPhoto = findViewById(R.id.watcherPhoto);
		watcherTitle = findViewById(R.id.watcherTitle);
		watcherStatus = findViewById(R.id.watcherStatus);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watcher);
		ExitApp.getInstance().addActivity(this);
		bindView();
		onInitView();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// With a single photo, the title is the fixed WATCHER_TITLE text and stays unchanged.
		if (size == 1) return;
		// Positions are 0-based, so selecting position 2 of 5 passes "3" and "/5" to
		// AppUtils.mosaicString.
		watcherTitle.setText(AppUtils.mosaicString(String.valueOf(position + 1), "/" + size));
	}

	private void onInitView() {
		watcherStatus.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.getStatusHeight()));
		setFitsSystemWindows(false);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		overridePendingTransition(R.anim.animation_zoom_in, R.anim.animation_nothing);
		// The photos extra is required, and a missing one throws NullPointerException here.
		// Arrays.asList returns a fixed-size list backed by the array.
		photoLists = Arrays.asList(Objects.requireNonNull(getIntent().getStringArrayExtra("photos")));
		size = photoLists.size();
		// This must run before the adapter is created, because it replaces photoViewList with a
		// new list and the adapter keeps whichever list it receives.
		onInitImageList();
		watcherPhoto.setAdapter(new MyLargeImageListAdapter(photoLists, photoViewList));
		watcherPhoto.addOnPageChangeListener(this);
		int index = getIntent().getIntExtra("index", 0);
		watcherPhoto.setCurrentItem(index);
		// The starting title is set directly here and does not depend on onPageSelected.
		if (size == 1) watcherTitle.setText(getIntent().getStringExtra("WATCHER_TITLE"));
		else watcherTitle.setText(AppUtils.mosaicString(String.valueOf(index + 1), "/" + size));
	}

	private void onInitImageList() {
		photoViewList = new ArrayList<>();
		// One view is created per photo, though the adapter only reads indices 0 to 3 of this
		// list.
		for (int i = 0; i < size; i++) {
			MyPhotoView photoView = new MyPhotoView(this);
			photoView.setEnabled(true);
			photoViewList.add(photoView);
		}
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
	public void finish() {
		super.finish();
		// Runs after super.finish() so the exit uses the zoom-out animation; the back key reaches
		// it through finish() as well.
		overridePendingTransition(R.anim.animation_nothing, R.anim.animation_zoom_out);
	}

	private static class MyLargeImageListAdapter extends PagerAdapter {

		private List<String> imagePath;

		private ArrayList<MyPhotoView> imageList;

		private ViewGroup.LayoutParams params;

		MyLargeImageListAdapter(List<String> imagePath, ArrayList<MyPhotoView> imageList) {
			this.imagePath = imagePath;
			this.imageList = imageList;
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		@Override
		public int getCount() {
			return imagePath.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Uses the same modulo as instantiateItem so the view removed is the one added for
			// this position; for example, position 5 maps to view 1.
			position %= 4;
			container.removeView(imageList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// photo views are reused in a cycle of four pages
			int index = position % 4;
			MyPhotoView photoView = imageList.get(index);
			container.addView(photoView, params);
			// Glide is bound to the xUtils application context, and each page loads the path for
			// its real position, not for the reused view index.
			Glide.with(x.app()).load(imagePath.get(position)).into(photoView);
			return photoView;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		photoLists = null;
		photoViewList = null;
		ExitApp.getInstance().remove(this);
	}
}
