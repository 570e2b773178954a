/*
 * Exercises the app's network layer against the backend server that AppTest starts: the token
 * service the application starts when it is created, a RequestManager call whose sign has been
 * altered, and the video upload executor. Each test starts work that answers on another thread,
 * then uses waitFor to idle the main looper until a callback result or a stored preference shows
 * the outcome.
 */
package com.app.android.concentrated.transportation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.network.VideoUploadExecutor;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.presenters.network.VideoUploadCallBack;
import com.app.android.concentrated.transportation.views.services.AppErrReportService;
import com.app.android.concentrated.transportation.views.services.TokenGetterService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
        // The default of true makes this check fail if the flag was never written, so it proves
        // that the service stored false next to the token.
        assertFalse(account.getBoolean("account_is_login", true));
    }

    @Test
    public void wrongSignIsRefused() {
        // The one-element array lets the anonymous callback write a result that waitFor can poll.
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
        // Keeps the sign's length but forces its first character to 0 and turns every later 0 into
        // 1; for example, a0b0 becomes 01b1, which the server then refuses.
        params.put("sign", "0" + params.get("sign").toString().substring(1).replace('0', '1'));
        manager.addReqParams(params);
        manager.request();
        waitFor(() -> failure[0] != null);
        // The callback gets the app's generic message, while the server's own reason shows up only
        // in the toast, and the failure also starts the error report service.
        assertEquals("系統出錯了，請聯繫客服", failure[0]);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("签名错误"));
        assertNotNull(startedService(AppErrReportService.class));
        // The request's thread ends once its reply is handed on.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(frame -> frame.getClassName().equals(RequestManager.class.getName()))));
    }

    @Test
    public void videoUploadReportsOneOutcome() throws Exception {
        // Logs in so that token() returns a token the server accepts for the upload.
        loggedIn();
        List<String> outcomes = new ArrayList<>();
        VideoUploadExecutor executor = new VideoUploadExecutor(new VideoUploadCallBack() {
            @Override
            public void onVideoUploadSuccess(String url) {
                outcomes.add(url);
            }

            @Override
            public void onVideoUploadFail(boolean isExpired, String errDesc) {
                outcomes.add(errDesc);
            }
        }, token());
        File video = new File(app().getCacheDir(), "clip.mp4");
        // An 8-byte box header of type ftyp is enough content for the server to store a file named
        // .mp4.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        executor.setUploadPath(video.getPath());
        executor.uploadStart();
        waitFor(() -> !outcomes.isEmpty());
        // Exactly one callback must fire, even though the upload finishes on another thread.
        assertEquals(1, outcomes.size());
        assertTrue(outcomes.get(0), outcomes.get(0).startsWith(BACKEND + "/files/") && outcomes.get(0).endsWith(".mp4"));

        outcomes.clear();
        // A path with no file behind it fails at once.
        executor.setUploadPath(new File(app().getCacheDir(), "missing.mp4").getPath());
        executor.uploadStart();
        // There is no waitFor here, so the failure callback must run before uploadStart returns.
        assertEquals(List.of("图片上传失败，请重试"), outcomes);
    }
}
