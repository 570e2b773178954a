package com.app.android.concentrated.transportation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.services.AppErrReportService;
import com.app.android.concentrated.transportation.views.services.TokenGetterService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class BackendTest extends AppTest {

    @Test
    public void tokenServiceAsTheAppStartsItSavesTheToken() {
        SharedPreferences account = account();
        // CT started TokenGetterService when the app was created.
        Intent started = startedService(TokenGetterService.class);
        assertNotNull(started);
        run(started);
        waitFor(() -> account.getString("account_token", null) != null);
        assertFalse(account.getBoolean("account_is_login", true));
    }

    @Test
    public void wrongSignIsRefused() {
        String[] failure = new String[1];
        RequestManager manager = new RequestManager(app(), new NetworkRequestCallBack() {
            @Override
            public void onReqSuccess(String response) {
                failure[0] = "success";
            }

            @Override
            public void onReqFailure(boolean isExpired, String errDesc) {
                failure[0] = errDesc;
            }

            @Override
            public void onReqFinish() {
            }
        });
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "express/getLists");
        params.put("sign", "0" + params.get("sign").toString().substring(1).replace('0', '1'));
        manager.addReqParams(params);
        manager.request();
        waitFor(() -> failure[0] != null);
        assertEquals("系統出錯了，請聯繫客服", failure[0]);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("签名错误"));
        assertNotNull(startedService(AppErrReportService.class));
    }
}
