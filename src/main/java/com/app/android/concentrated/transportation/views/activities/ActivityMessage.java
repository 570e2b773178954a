/*
 * Shows a pull-to-refresh, paged list of notices fetched from the server, fifteen per request. A
 * refresh resets page to 1 and a load-more increments it, and both go through onReqStart. The
 * callbacks onReqSuccess, onReqFailure and onReqFinish read that same page field to decide whether
 * to replace or append rows, whether to step back, and which refresh-layout finish call to make.
 * Every loaded notice is recorded as read in the local unread store, and tapping a row opens its
 * detail screen.
 */
package com.app.android.concentrated.transportation.views.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.beans.MessageBean;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.models.utils.sqlite.unread.UnReadSQLite;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.activities.party.ActivityMessageDtl;
import com.app.android.concentrated.transportation.views.widgets.MyCommonRefreshLayout;
import com.app.android.concentrated.transportation.views.widgets.MyFakeBoldTextView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivityMessage extends ActivityBase implements NetworkRequestCallBack {

	private MyCommonRefreshLayout refreshView;
	private ListView refreshList;

	/**
	 * Becomes true only when a page beyond the first returns at least one item; onReqFinish uses
	 * it to choose between an ordinary load-more finish and the no-more-data state.
	 */
	private boolean hasMore;

	private RequestManager manager;

	private UnReadSQLite unReadSQLite;

	/**
	 * Page currently requested, starting at 1. The callbacks read it after the response arrives,
	 * so they judge the result by whatever value it holds at that moment.
	 */
	private int page;

	/**
	 * Backs the adapter; it is cleared only when a page-1 response arrives, so during a refresh
	 * the old rows stay visible until the new ones replace them.
	 */
	private ArrayList<MessageBean> MESSAGE_LIST = new ArrayList<>();

	private void bindView() {
		((MyFakeBoldTextView) findViewById(R.id.refreshTitle)).setText(R.string.message_title);
		refreshView = findViewById(R.id.refreshView);
		refreshList = findViewById(R.id.refreshList);
		unReadSQLite = new UnReadSQLite(getApplicationContext());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refresh);
		ExitApp.getInstance().addActivity(this);
		AppUtils.setColor(this);
		onFitStatusText(true);
		bindView();
		initiate();
	}

	private void initiate() {
		refreshList.setAdapter(adapter);
		// The row position indexes MESSAGE_LIST directly. The bean is flagged read after the
		// detail screen is launched, and the list is then redrawn.
		refreshList.setOnItemClickListener((parent, view, position, id) -> {
			intent.setClass(ActivityMessage.this, ActivityMessageDtl.class);
			intent.putExtra("MESSAGE_ID", MESSAGE_LIST.get(position).getId());
			startActivity(intent);
			MESSAGE_LIST.get(position).setHadRead(true);
			adapter.notifyDataSetChanged();
		});
		refreshView.setOnRefreshListener(refreshLayout -> pageOne());
		refreshView.setOnLoadMoreListener(refreshLayout -> loadMore());
		onShowLoading();
		// Shows the loading indicator for the first load; onReqSuccess or onReqFailure hides it.
		pageOne();
	}

	private void pageOne() {
		page = 1;
		onReqStart();
	}

	private void loadMore() {
		// Advanced before the request is sent; onReqFailure steps it back if the request fails.
		page++;
		onReqStart();
	}

	private void onReqStart() {
		// Created on the first request and reused for every later page; onDestroy destroys it and
		// clears the field.
		if (null == manager) manager = new RequestManager(this, this);
		Map<String, Object> requestParams = SignUtil.getRequestParams();
		requestParams.put("action", "notice/getLists");
		requestParams.put("token", getToken());
		requestParams.put("page", page);
		// Fixed page size of 15 items per request.
		requestParams.put("limit", 15);
		manager.addReqParams(requestParams);
		manager.request();
	}

	@Override
	public void onReqSuccess(String result) {
		// The response body must be a top-level JSON array; Gson throws IllegalStateException
		// otherwise.
		JsonArray jsonArray = JsonParser.parseString(result).getAsJsonArray();
		Gson gson = new Gson();
		// A page-1 response replaces the list, and later pages append to it.
		if (page == 1) MESSAGE_LIST.clear();
		for (JsonElement json : jsonArray) {
			MessageBean bean = gson.fromJson(json, MessageBean.class);
			// For a bean with id 42 this deletes the key "id:42_unread" and inserts "id:42_read",
			// so loading a notice is enough to mark it read in the local store.
			unReadSQLite.delete("id:" + bean.getId() + "_unread");
			unReadSQLite.insertData("id:" + bean.getId() + "_read");
			MESSAGE_LIST.add(bean);
		}
		// Example: page 1 with 15 items gives false, page 2 with 7 items gives true, and page 3
		// with 0 items gives false. For page 1, onReqFinish never reads this flag.
		hasMore = page > 1 && jsonArray.size() > 0;
		adapter.notifyDataSetChanged();
		// The empty-state check looks at the whole list, so an empty later page leaves earlier
		// rows on screen.
		if (MESSAGE_LIST.size() == 0) onShowNone();
		else onHideNone();
		onHideLoading();
	}

	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return MESSAGE_LIST.size();
		}

		@Override
		public Object getItem(int position) {
			return MESSAGE_LIST.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MessageHolder messageHolder;
			if (null == convertView) {
				convertView = LayoutInflater.from(ActivityMessage.this).inflate(R.layout.item_message, parent, false);
				messageHolder = new MessageHolder(convertView);
				convertView.setTag(messageHolder);
			} else {
				messageHolder = (MessageHolder) convertView.getTag();
				// A recycled row is reset before it is refilled, so no divider or text from an
				// earlier position shows through.
				messageHolder.initiate();
			}
			messageHolder.messageDate.setText(MESSAGE_LIST.get(position).getDate());
			messageHolder.messageTitle.setText(MESSAGE_LIST.get(position).getTitle());
			messageHolder.messageContent.setText(MESSAGE_LIST.get(position).getContent());
			// The divider shows only under the last row; with 5 items, only position 4 shows it.
			messageHolder.messageDivider.setVisibility(MESSAGE_LIST.size() - 1 == position ? View.VISIBLE : View.GONE);
			return convertView;
		}
	};

	private boolean hasContain(List<String> STR_LISTS, @SuppressWarnings("SameParameterValue") String STR) {
		for (String item : STR_LISTS) if (item.contains(STR)) return true;
		return false;
	}

	/**
	 * Uses the first record that contains id. It returns true unless that record contains "un",
	 * and false when no record matches; for example, "id:3_read" gives true and "id:3_unread"
	 * gives false.
	 */
	public static boolean isRead(String id, List<String> RECORD_IDS) {
		for (String item : RECORD_IDS) if (item.contains(id)) return !item.contains("un");
		return false;
	}

	@Override
	public void onReqFailure(boolean isExpired, String errDesc) {
		// A failed load-more steps the page back, so the next load-more asks for it again.
		if (page > 1) page--;
		onHideLoading();
		if (isExpired) infoExpired();
		else showWarming(errDesc);
	}

	@Override
	public void onReqFinish() {
		// A refresh (page 1) only ends the refresh animation. A load-more either ends normally or,
		// when hasMore is false, switches the footer to the no-more-data state.
		if (page == 1) refreshView.finishRefresh();
		else {
			if (hasMore) refreshView.finishLoadMore();
			else refreshView.finishLoadMoreWithNoMoreData();
		}
	}

	/**
	 * Caches the four row views for each convertView through setTag, so getView does not repeat
	 * the findViewById calls.
	 */
	private static class MessageHolder {

		private TextView messageDate;

		private TextView messageTitle;

		private TextView messageContent;

		private View messageDivider;

		MessageHolder(View view) {
			messageDate = view.findViewById(R.id.messageDate);
			messageTitle = view.findViewById(R.id.messageTitle);
			messageContent = view.findViewById(R.id.messageContent);
			messageDivider = view.findViewById(R.id.messageDivider);
		}

		void initiate() {
			messageDivider.setVisibility(View.GONE);
			messageDate.setText(null);
			messageTitle.setText(null);
			messageContent.setText(null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen directly and consumes the event.
		if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != manager) {
			manager.destroy();
			manager = null;
		}
		ExitApp.getInstance().remove(this);
	}
}
