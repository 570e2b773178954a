/*
 * Form for claiming a package: the user picks an express firm in ActivityExpressFirm, enters a
 * tracking number and item type, and checks a summary in a confirmation popup before the claim is
 * sent. The request goes through a RequestManager that reports back through the
 * NetworkRequestCallBack methods: success opens a popup to claim another or go to ActivityCargo,
 * an expired session goes through infoExpired, other errors show a warning, and the loading dialog
 * closes on finish. The chosen firm's ID travels in the express TextView's tag.
 */
package com.app.android.concentrated.transportation.views.activities.cargo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.AssetString;
import com.app.android.concentrated.transportation.models.utils.ExitApp;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.basic.ActivityBase;
import com.app.android.concentrated.transportation.views.widgets.MyToast;
import com.app.android.concentrated.transportation.views.widgets.edittext.MyEditText;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPrompt;

import java.util.Map;

public class ActivityCargoClaim extends ActivityBase implements NetworkRequestCallBack
{
    /*単號*/
    private MyEditText cargoClaimCode;
    /*包裹數*/
    private MyEditText cargoClaimSum;
    /*物品種類*/
    private MyEditText cargoClaimType;
    /*快遞公司*/
    private TextView cargoClaimExpress;

    /*網絡請求管理者*/
    private RequestManager manager;

    /*確認窗*/
    private PopupPrompt confirm;
    /*成功窗*/
    private PopupPrompt success;

    /**
     * 绑定视图
     * */
    private void bindView()
    {
        cargoClaimCode = findViewById(R.id.cargoClaimCode);
        cargoClaimSum = findViewById(R.id.cargoClaimSum);
        cargoClaimType = findViewById(R.id.cargoClaimType);
        cargoClaimExpress = findViewById(R.id.cargoClaimExpress);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cargo_claim);

        ExitApp.getInstance().addActivity(this);

        AppUtils.setColor(this);
        onFitStatusText(true);
        bindView();
        initiate();
    }

    /**
     * 初始化视图
     * */
    private void initiate()
    {
        // The string "null" marks that no firm is chosen; claimConfirm tests String.valueOf(tag)
        // against it, which also matches a real null tag, as left after a reset, since
        // String.valueOf of a null object yields "null".
        cargoClaimExpress.setTag("null");
    }

    /**
     * 选取快递
     * */
    public void claimSelectExpress(View view)
    {
        intent.setClass(ActivityCargoClaim.this,ActivityExpressFirm.class);
        // Sends the current firm ID, "null" when none is chosen; the answer comes back in
        // onActivityResult under CLAIM_PICK_EXPRESS.
        intent.putExtra("EXPRESS_ID",String.valueOf(cargoClaimExpress.getTag()));
        startActivityForResult(intent,AssetString.CLAIM_PICK_EXPRESS);
    }

    /**
     * 选择快递回调结果
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for this request code that carry extras update the firm name and its ID
        // tag.
        if(requestCode == AssetString.CLAIM_PICK_EXPRESS && data != null && data.getExtras() != null)
        {
            cargoClaimExpress.setText(data.getStringExtra("EXPRESS_NAME"));
            cargoClaimExpress.setTag(data.getStringExtra("EXPRESS_ID"));
        }
    }

    /**
     * 確認請求件訊息
     * */
    public void claimConfirm(View view)
    {
        // Checks run in the order firm, tracking number, item type, and only the first failing one
        // is reported.
        if(TextUtils.equals("null",String.valueOf(cargoClaimExpress.getTag())))
        {
            MyToast.makeLong(getApplicationContext(),R.string.cargo_claim_express_select).show();
        }
        else if(TextUtils.isEmpty(cargoClaimCode.getTextEnter()))
        {
            MyToast.makeLong(getApplicationContext(),R.string.cargo_claim_code_enter).show();
        }
        else if(TextUtils.isEmpty(cargoClaimType.getTextEnter()))
        {
            MyToast.makeLong(getApplicationContext(),R.string.cargo_claim_classify_enter).show();
        }
        else
        {
            // Built once and reused; its listener sends the claim only on a true result, while the
            // content is rebuilt on each call so edited fields show up.
            if(confirm == null)
            {
                confirm = new PopupPrompt(ActivityCargoClaim.this,R.style.DarkDialog);
                confirm.setTitle("信息確認");
                confirm.setOnPromptClickListener(result ->
                {
                    if(result)
                    {
                        cargoConfirm();
                    }
                });
            }
            confirm.setContent(getConfirm());
            confirm.show();
        }
    }

    /**
     * 獲取確認內容
     * */
    private String getConfirm()
    {
        return "快遞公司：" + cargoClaimExpress.getText().toString() +
                "\n快遞單號：" + cargoClaimCode.getTextEnter() +
                "\n物品種類：" + cargoClaimType.getTextEnter();
    }

    /**
     * 確認請求件訊息
     * */
    private void cargoConfirm()
    {
        if(manager == null)
        {
            manager = new RequestManager(ActivityCargoClaim.this,ActivityCargoClaim.this);
        }

        // SignUtil's base parameters are extended with the action, token, trimmed tracking number,
        // firm ID tag and item type, then added to the manager before request() sends them.
        Map<String,Object> params = SignUtil.getRequestParams();
        params.put("action","package/insert");
        params.put("token",getToken());
        params.put("number",cargoClaimCode.getTextEnter().trim());
        params.put("express_id",cargoClaimExpress.getTag());
        params.put("goods_name",cargoClaimType.getTextEnter());

        // Not cancelable, so the dialog stays until onReqFinish calls hideLoading.
        showLoading(R.string.app_submit_ing,false);

        manager.addReqParams(params);
        manager.request();
    }

    @Override
    public void onReqSuccess(String result)
    {
        // Built once; on a true result the screen opens ActivityCargo and finishes, otherwise the
        // fields are emptied and the tag set to null, which fails the firm check until a new firm
        // is picked.
        if(success == null)
        {
            success = new PopupPrompt(ActivityCargoClaim.this,R.style.DarkDialog);
            success.setContent("包裹認領成功！");
            success.setButtonLeft("繼續認領");
            success.setButtonRight("確定");
            success.setOnPromptClickListener(confirmed ->
            {
                if(confirmed)
                {
                    intent.setClass(ActivityCargoClaim.this, ActivityCargo.class);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    cargoClaimCode.setText(null);
                    cargoClaimSum.setText(null);
                    cargoClaimType.setText(null);
                    cargoClaimExpress.setText(null);
                    cargoClaimExpress.setTag(null);
                }
            });
        }
        success.show();
    }

    @Override
    public void onReqFailure(boolean isExpired, String errDesc)
    {
        // An expired session goes to infoExpired, which wipes account data and opens login; any
        // other failure shows errDesc in a warning.
        if(isExpired)
        {
            infoExpired();
        }
        else
        {
            showWarming(errDesc);
        }
    }

    @Override
    public void onReqFinish()
    {
        hideLoading();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (KeyEvent.KEYCODE_BACK == keyCode)
            {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The manager exists only if a claim was sent, since cargoConfirm creates it lazily, so it
        // is destroyed and dropped only then.
        if(manager != null)
        {
            manager.destroy();
            manager = null;
        }
        ExitApp.getInstance().remove(this);
    }
}
