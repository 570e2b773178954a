/*
 * Shows a web page in a MyX5WebView, taking the heading from the PROTOCOL_TITLE extra and the
 * address from PROTOCOL_URL. A progress bar tracks loading. Both the on-screen return button and
 * the back key step back through the page history before closing the activity.
 */
package com.app.android.concentrated.transportation.views.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyImageHolderView;
import com.app.android.concentrated.transportation.views.widgets.MyX5WebView;

public class ActivityWebView extends ActivityBase {

	private MyX5WebView myWebView;

	private TextView webTitle;

	private MyImageHolderView webClose;

	private ProgressBar webProgress;

	private void bindView() {
		myWebView = findViewById(R.id.myWebView);
		webTitle = findViewById(R.id.webTitle);
		webClose = findViewById(R.id.webClose);
		webProgress = findViewById(R.id.webProgress);
		// The return button shares close() with the back key.
		findViewById(R.id.webReturn).setOnClickListener(view -> close());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		ExitApp.getInstance().addActivity(this);
		AppUtils.setColor(this);
		onFitStatusText(true);
		bindView();
		initiate();
	}

	private void initiate() {
		webTitle.setText(getIntent().getStringExtra("PROTOCOL_TITLE"));
		myWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// At 100 the bar hides, and the close button appears only when there is history to
				// go back through. Below 100 the bar shows the current percentage.
				if (progress == 100) {
					webClose.setVisibility(myWebView.canGoBack() ? View.VISIBLE : View.GONE);
					webProgress.setVisibility(View.GONE);
				} else {
					webProgress.setProgress(progress);
					webProgress.setVisibility(View.VISIBLE);
				}
			}
		});
		myWebView.loadUrl(getIntent().getStringExtra("PROTOCOL_URL"));
	}

	private void close() {
		// Goes back one page while history exists; the activity finishes only when no history is
		// left.
		if (myWebView.canGoBack()) myWebView.goBack();
		else finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
			close();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The web view is destroyed along with the activity to release its resources.
		if (null != myWebView) myWebView.destroy();
		ExitApp.getInstance().remove(this);
	}
}
