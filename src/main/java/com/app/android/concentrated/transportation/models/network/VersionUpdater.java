/*
 * Asks the server whether a newer app version exists and, if one does, offers a prompt that starts
 * a download service with the returned URL. With Auto set, the constructor runs the check quietly;
 * otherwise the caller invokes onVersionCompare, which shows a loading dialog and reports "already
 * latest" by toast. Requests go through one RequestManager, created on first use and then reused,
 * and this class receives their results as its NetworkRequestCallBack. The context is held weakly
 * and fetched again at each use.
 */
package com.app.android.concentrated.transportation.models.network;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.services.VersionUpdateService;
import com.app.android.concentrated.transportation.views.widgets.MyToast;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPrompt;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

public class VersionUpdater implements NetworkRequestCallBack {

    private String token;

    private RequestManager manager;
    private String updateUrl;

    /**
     * A new dialog is made on each manual check and dismissed in onReqFinish, which follows both
     * success and failure.
     */
    private AlertDialog Loading;

    /**
     * When true, the check is silent: no loading dialog and no toast when the app is current.
     */
    private boolean Auto;

    private WeakReference<Context> reference;

    public VersionUpdater(Context context, boolean Auto, String token) {
        this.Auto = Auto;
        this.token = token;
        this.reference = new WeakReference<>(context);

        if (Auto) {
            onVersionCompare();
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void onVersionCompare() {
        if (AppUtils.checkNetworkAvailable()) {
            if (!Auto) {
                showLoading();
            }
            // The signed base parameters from SignUtil get the action, token and installed version
            // name, and are then copied into the manager.
            Map<String, Object> params_prepare = SignUtil.getRequestParams();

            params_prepare.put("action", "device/androidUpdate");
            params_prepare.put("token", token);
            params_prepare.put("version", AppUtils.getVerName(reference.get()));

            if (manager == null) {
                // Built on the calling thread, so results come back on that thread. If the context
                // has already been collected, the handler gets a null reference and drops every
                // result.
                manager = new RequestManager(reference.get(), this);
            }

            manager.addReqParams(params_prepare);
            manager.request();
        } else {
            Toast.makeText(x.app(), R.string.app_network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onReqSuccess(String resultJSON) {
        try {
            JSONObject jsonObject = new JSONObject(resultJSON);
            // The data text must hold an update flag, and url is read only when that flag is true.
            // A missing key is caught below, and nothing is shown.
            if (jsonObject.getBoolean("update")) {
                this.updateUrl = jsonObject.getString("url");
                onShowVersion();
            } else {
                if (!Auto) {
                    MyToast.makeShort(x.app(), "已安装最新版").show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures show nothing; onReqFinish still closes the loading dialog.
     */
    @Override
    public void onReqFailure(boolean isExpired, String errDesc) {

    }

    @Override
    public void onReqFinish() {
        hideLoading();
    }

    private void onShowVersion() {
        PopupPrompt prompt = new PopupPrompt(reference.get(), R.style.DarkDialog);
        prompt.setContent("检测到有新的应用版本，是否下载更新？");
        prompt.setButtonLeft("下次再说");
        prompt.setTitle("版本更新");
        // Only a confirmed click starts the download.
        prompt.setOnPromptClickListener(isConfirmed -> {
            if (isConfirmed) {
                startDownload();
            }
        });
        prompt.show();
    }

    private void showLoading() {
        Loading = new AlertDialog.Builder(reference.get(), R.style.DarkDialog).create();
        View loadingView = LayoutInflater.from(reference.get()).inflate(R.layout.popup_loading, null);
        TextView loadDescription = loadingView.findViewById(R.id.loadingText);
        loadDescription.setText("正在检查更新....");
        Loading.setCancelable(true);
        Loading.show();
        // The custom layout is set on the window after show, replacing the dialog's default
        // content.
        Objects.requireNonNull(Loading.getWindow()).setContentView(loadingView);
    }

    private void hideLoading() {
        if (Loading != null) {
            Loading.dismiss();
        }
    }

    private void startDownload() {
        Toast.makeText(x.app(), "开始下载...", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(reference.get(), VersionUpdateService.class);
        intent.putExtra("downloadUrl", updateUrl);
        // Same SDK split as the error report: O and later require startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reference.get().startForegroundService(intent);
        } else {
            reference.get().startService(intent);
        }
    }
}
