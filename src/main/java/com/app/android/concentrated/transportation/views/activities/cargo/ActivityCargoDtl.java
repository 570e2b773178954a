/*
 * Shows one parcel's details and lets the user cancel or delete it, with all three requests going
 * through one RequestManager that reports back to this activity. onCreate loads the details using
 * the CARGO_ID intent extra. The cancel and delete buttons share one confirmation popup, and a
 * confirmed choice sends the matching request. Every answer arrives in the same onReqSuccess, so
 * reqIndex is set before each request to route it. Details fill the text views. A cancel posts a
 * list-refresh event and reloads the details. A delete posts the same event, shows a toast and
 * closes the screen.
 */
package com.app.android.concentrated.transportation.views.activities.cargo;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyToast;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPrompt;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 包裹详情
 */
public class ActivityCargoDtl extends ActivityBase implements NetworkRequestCallBack {

    private RequestManager manager;

    // 1: load detail, 2: cancel, 3: delete
    private int reqIndex;

    private TextView cargoDtlCode;
    private TextView cargoDtlExpress;
    private TextView cargoDtlName;
    private TextView cargoDtlStatus;
    private TextView cargoDtlInsertDate;

    private TextView cargoDtlCancel;

    /**
     * Created on first use by either button and then reused. Its listener is attached only at
     * creation, so IS_DELETE alone decides which action a confirmation runs.
     */
    private PopupPrompt popupPrompt;

    /**
     * Set to false by cargoCancel or true by cargoDelete just before the popup shows, and read by
     * cargoDeal once the user confirms.
     */
    private boolean IS_DELETE;

    private void bindView() {
        this.cargoDtlCode = findViewById(R.id.cargoDtlCode);
        this.cargoDtlExpress = findViewById(R.id.cargoDtlExpress);
        this.cargoDtlName = findViewById(R.id.cargoDtlName);
        this.cargoDtlStatus = findViewById(R.id.cargoDtlStatus);
        this.cargoDtlInsertDate = findViewById(R.id.cargoDtlInsertDate);

        this.cargoDtlCancel = findViewById(R.id.cargoDtlCancel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_cargo_dtl);
        ExitApp.getInstance().addActivity(this);
        AppUtils.setColor(this);
        this.onFitStatusText(true);

        this.bindView();
        this.initiate();
    }

    /**
     * Runs from onCreate and again after a successful cancel, so the screen then shows the status
     * the server returns. The manager is created lazily here, as in cancel and delete, because any
     * of them may be first to need it.
     */
    private void initiate() {
        this.onShowLoading();
        if (null == this.manager) {
            this.manager = new RequestManager(this, this);
        }
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "package/getInfo");
        params.put("token", this.getToken());
        params.put("id", this.getIntent().getStringExtra("CARGO_ID"));
        this.manager.addReqParams(params);
        // Set before request() so onReqSuccess can tell this answer apart. A request started
        // before the answer arrives changes how that answer is read.
        this.reqIndex = 1;
        this.manager.request();
    }

    public void cargoCancel(View view) {
        if (null == this.popupPrompt) {
            this.popupPrompt = new PopupPrompt(this, R.style.DarkDialog);
            // Only a true result acts; declining leaves the parcel untouched.
            this.popupPrompt.setOnPromptClickListener(result -> {
                if (result) {
                    this.cargoDeal();
                }
            });
        }
        this.IS_DELETE = false;
        this.popupPrompt.setContent("是否取消該包裹？");
        this.popupPrompt.show();
    }

    public void cargoDelete(View view) {
        if (null == this.popupPrompt) {
            this.popupPrompt = new PopupPrompt(this, R.style.DarkDialog);
            this.popupPrompt.setOnPromptClickListener(result -> {
                if (result) {
                    this.cargoDeal();
                }
            });
        }
        this.IS_DELETE = true;
        this.popupPrompt.setContent("是否刪除該包裹？");
        this.popupPrompt.show();
    }

    /**
     * Example: tapping delete sets IS_DELETE to true, so confirming calls delete() and the reply
     * arrives with reqIndex 3.
     */
    private void cargoDeal() {
        if (this.IS_DELETE) {
            this.delete();
        } else {
            this.cancel();
        }
    }

    private void cancel() {
        if (null == this.manager) {
            this.manager = new RequestManager(this, this);
        }
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "package/cancel");
        params.put("token", this.getToken());
        params.put("id", this.getIntent().getStringExtra("CARGO_ID"));
        this.manager.addReqParams(params);
        this.reqIndex = 2;
        this.manager.request();
    }

    private void delete() {
        if (null == this.manager) {
            this.manager = new RequestManager(this, this);
        }
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "package/delete");
        params.put("token", this.getToken());
        params.put("id", this.getIntent().getStringExtra("CARGO_ID"));
        this.manager.addReqParams(params);
        this.reqIndex = 3;
        this.manager.request();
    }

    @Override
    public void onReqSuccess(String result) {
        switch (this.reqIndex) {
            case 1:
                try {
                    JSONObject json = new JSONObject(result);
                    this.cargoDtlCode.setText(json.getString("number"));
                    this.cargoDtlExpress.setText(json.getString("express_name"));
                    this.cargoDtlName.setText(json.getString("goods_name"));
                    this.cargoDtlInsertDate.setText(json.getString("insert_date"));
                    int sta = json.getInt("status");
                    this.cargoDtlStatus.setText(AppUtils.getCargoStatus(sta));
                    // The button is hidden first and shown again only for status 1, so each load
                    // sets it afresh: status 1 shows it and any other value hides it.
                    this.cargoDtlCancel.setVisibility(View.GONE);
                    if (sta == 1) {
                        this.cargoDtlCancel.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                // Other screens that subscribe to this string event reload the parcel list. The
                // reload that follows updates this screen's own status.
                EventBus.getDefault().post("com.app.android.concentrated.transportation.ACTION_CARGO_LIST_REFRESH");
                this.initiate();
                break;
            case 3:
                EventBus.getDefault().post("com.app.android.concentrated.transportation.ACTION_CARGO_LIST_REFRESH");
                MyToast.makeShort(this.getApplicationContext(), R.string.cargo_detail_delete_success).show();
                // The parcel is gone after deletion, so the screen closes instead of reloading.
                this.finish();
                break;
        }
    }

    @Override
    public void onReqFailure(boolean isExpired, String tips) {
        // A true isExpired routes to infoExpired instead of showing the tip.
        if (isExpired) {
            this.infoExpired();
        } else {
            this.showWarming(tips);
        }
    }

    @Override
    public void onReqFinish() {
        // Runs after every request, whether it succeeded or failed, so the loading indicator is
        // cleared either way.
        this.hideLoading();
        this.onHideLoading();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Only the press of the back key is handled; it closes the screen and consumes the event.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager is released and the field cleared when the screen is destroyed.
        // ExitApp.remove pairs with the addActivity call in onCreate.
        if (null != this.manager) {
            this.manager.destroy();
            this.manager = null;
        }
        ExitApp.getInstance().remove(this);
    }
}
