/*
 * Tests the app's background services against the backend. The token service restores the login
 * flag. A crash file written by the uncaught-exception handler is uploaded and deleted at the next
 * start. A failed request is reported. The version service downloads an update and starts its
 * install. Reports are checked by polling the staff log until it contains a unique marker.
 */
package com.app.android.concentrated.transportation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;

import androidx.core.content.FileProvider;

import com.app.android.concentrated.transportation.models.network.RequestManager;
import com.app.android.concentrated.transportation.models.utils.FileUtils;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.models.utils.exception.ExceptionHandler;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.activities.ActivityAbout;
import com.app.android.concentrated.transportation.views.services.AppErrReportService;
import com.app.android.concentrated.transportation.views.services.ExceptionService;
import com.app.android.concentrated.transportation.views.services.TokenGetterService;
import com.app.android.concentrated.transportation.views.services.VersionUpdateService;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPrompt;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

public class ServiceTest extends AppTest {

    /**
     * Wraps the checked exception so the call fits inside a waitFor lambda.
     */
    private static String log() {
        try {
            return http("/staff/log", null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void startupTokenOfALoggedInMemberKeepsTheAccount() throws Exception {
        String name = loggedIn();
        SharedPreferences account = account();
        account.edit().remove("account_is_login").putString("ACCOUNT_NAME", name).commit();
        run(startedService(TokenGetterService.class));
        waitFor(() -> account.contains("account_is_login"));
        assertTrue(account.getBoolean("account_is_login", false));
        assertEquals(name, account.getString("ACCOUNT_NAME", null));
    }

    @Test
    public void crashIsReportedAtTheNextStart() throws Exception {
        File file = new File("/sdcard/Android/com.app.android.concentrated.transportation/exception/exception.txt");
        String marker = uniqueName("crash");
        assertSame(ExceptionHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // CT.onCreate runs once per process but once per test in a sandbox: the chain it makes in a new process.
        Thread.setDefaultUncaughtExceptionHandler(null);
        ExceptionHandler.getInstance().init();
        // The exception escapes a new thread and so reaches the default handler, which must leave
        // the crash file. join makes sure the file is written before the check.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(marker);
        });
        thread.start();
        thread.join();
        assertTrue(file.isFile());
        run(startedService(ExceptionService.class));
        waitFor(() -> log().contains(marker));
        // The service deletes the file once it has been reported.
        assertFalse(file.exists());
    }

    @Test
    public void failedRequestIsReported() throws Exception {
        loggedIn();
        String marker = uniqueName("missing");
        boolean[] finished = new boolean[1];
        RequestManager manager = new RequestManager(app(), new NetworkRequestCallBack() {
            @Override
            public void onReqSuccess(String response) {
            }

            @Override
            public void onReqFailure(boolean isExpired, String errDesc) {
            }

            @Override
            public void onReqFinish() {
                finished[0] = true;
            }
        });
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", "member/" + marker);
        params.put("token", token());
        manager.addReqParams(params);
        manager.request();
        waitFor(() -> finished[0]);
        run(startedService(AppErrReportService.class));
        waitFor(() -> log().contains(marker));
    }

    @Test
    public void versionCheckOffersTheUpdateAndInstallsIt() throws Exception {
        grantStorage();
        ActivityAbout about = start(ActivityAbout.class, new Intent());
        View row = about.findViewById(R.id.aboutCheckVersion);
        assertEquals(View.GONE, row.getVisibility());
        String pkg = app().getPackageName();
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(pkg);
        String version = info.versionName;
        info.versionName = "1.1.0";
        about.versionUpdate(row);
        waitFor(() -> "已安装最新版".equals(ShadowToast.getTextOfLatestToast()));
        info.versionName = version;
        about.versionUpdate(row);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PopupPrompt && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("版本更新", text(dialog(R.id.promptTitle)));
        dialog(R.id.promptRight).performClick();
        sameProcessStorage();
        run(startedService(VersionUpdateService.class));
        Intent[] install = new Intent[1];
        waitFor(() -> (install[0] = shadowOf((Application) app()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content://" + pkg + ".FileProvider/apk/transportation-1.1.0.apk", install[0].getData().toString());
        // The receiving installer gets read access to the content URI only through this flag.
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel("channel_id"));
        sameProcessStorage();
    }

    /**
     * FileUtils.APP_FILE_PATH and FileProvider's roots are fixed once per process, but a sandbox
     * gives each test its own external storage: this test takes the one the path was fixed in.
     */
    private static void sameProcessStorage() throws Exception {
        // The storage root lies four directory levels above APP_FILE_PATH.
        File root = new File(FileUtils.APP_FILE_PATH).getParentFile().getParentFile().getParentFile().getParentFile();
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        // FileProvider's static sCache holds the path roots per authority. Clearing it by
        // reflection makes the next URI lookup rebuild them from the storage directory set above.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
