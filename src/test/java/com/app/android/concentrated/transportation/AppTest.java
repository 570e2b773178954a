package com.app.android.concentrated.transportation;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.views.activities.ActivityMain;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPrompt;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/**
 * Base of the app's tests: one backend stand-in per Robolectric sandbox on a free port of
 * 127.0.0.1, and the app pointed at it through the transportation.project.url setting before any
 * app class reads it. Members are made with unique names, since the stand-in is shared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String BACKEND = BackendServer.start("127.0.0.1", 0).baseUrl();
    private static final AtomicInteger NAMES = new AtomicInteger();

    static {
        System.setProperty("transportation.project.url", BACKEND);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the activity the given one asked for, after checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent + " is not " + type.getSimpleName(), intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return start(type, intent);
    }

    /** The next start of this service among those the app started, skipping the others. */
    static Intent startedService(Class<? extends Service> type) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    /** Runs a started service as the system would. */
    static void run(Intent started) {
        try {
            Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    static String http(String path, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(BACKEND + path).openConnection();
        if (body != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }

    /** A staff call of the stand-in, e.g. "package/arrive?number=SF1". */
    static void staff(String call) throws Exception {
        assertTrue(call, new JSONObject(http("/staff/" + call, null)).getBoolean("success"));
    }

    /** A signed request as the app sends it; returns the reply's data. */
    static String call(String action, String... keyValues) throws Exception {
        Map<String, Object> params = SignUtil.getRequestParams();
        params.put("action", action);
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            body.append(body.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(encode(String.valueOf(e.getValue())));
        }
        JSONObject reply = new JSONObject(http("/app/1_0", body.toString()));
        assertTrue(action + ": " + reply, reply.getBoolean("success"));
        return reply.getString("data");
    }

    /** The last code the stand-in mailed to this address. */
    static String mailCode(String email) throws Exception {
        Matcher m = Pattern.compile("mail to " + Pattern.quote(email) + ": code (\\d+)").matcher(http("/staff/log", null));
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    static String uniqueName(String prefix) {
        return prefix + System.nanoTime() % 100000 + NAMES.incrementAndGet();
    }

    /** Registers a member with this password through the stand-in; returns the user name. */
    static String register(String password) throws Exception {
        String name = uniqueName("user");
        call("account/registerEmailCode", "email", name + "@mail.test");
        String hash = AppUtils.Encrypt(password);
        call("account/register", "username", name, "email", name + "@mail.test", "telephone", "91234567",
                "password", hash, "confirm_password", hash, "email_code", mailCode(name + "@mail.test"));
        return name;
    }

    /** Registers a member and leaves the app logged in as it (token and login flag stored). */
    static String loggedIn() throws Exception {
        String name = register("secret1");
        String token = new JSONObject(call("base/getToken", "token", "")).getString("token");
        call("account/loginWithUsernamePassword", "token", token, "username", name, "password", AppUtils.Encrypt("secret1"));
        app().getSharedPreferences("AccountInfo", Context.MODE_PRIVATE).edit()
                .putString("account_token", token).putBoolean("account_is_login", true).commit();
        return name;
    }

    static String encode(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    /** The app's AccountInfo preferences (token, login flag, profile). */
    static SharedPreferences account() {
        return app().getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
    }

    /** The app's AppAssets preferences (system info, express firms, unread count). */
    static SharedPreferences assets() {
        return app().getSharedPreferences("AppAssets", Context.MODE_PRIVATE);
    }

    /** The stored account_token. */
    static String token() {
        return account().getString("account_token", null);
    }

    /** The main screen switched to this tab (0 首頁, 1 商城, 2 我的). */
    static ActivityMain main(int tab) {
        ActivityMain main = start(ActivityMain.class, new Intent());
        ((ViewGroup) main.findViewById(R.id.mainNavigation)).getChildAt(tab).performClick();
        waitFor(() -> true);
        return main;
    }

    /** Grants the storage and camera permissions the picker and the update download ask for. */
    static void grantStorage() {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** The text of the activity's TextView with this id. */
    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /** The text of a TextView. */
    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Enters text into the activity's field with this id. */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The text last copied to the clipboard. */
    static String copied() {
        return ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Taps the view labelled with this text, then idles the main looper. */
    static void tapText(Activity activity, String text) {
        button(activity, text).performClick();
        waitFor(() -> true);
    }

    /** The clickable view labelled with this text (the label itself or the row holding it). */
    static View button(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, found);
        return found;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) {
                    return v;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view with this id in the latest dialog. */
    static View dialog(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Confirms the PopupPrompt shown (promptRight); returns its content. */
    static String confirmPrompt() {
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof PopupPrompt && prompt.isShowing());
        String content = text(prompt.findViewById(R.id.promptContent));
        prompt.findViewById(R.id.promptRight).performClick();
        return content;
    }

    /** Pulls the layout down through SwipeRefreshLayout's private mListener; waits for the spinner to stop. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        waitFor(() -> !layout.isRefreshing());
    }

    /** Runs the step with no active network, as when the connection drops. */
    static void offline(Runnable step) {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        step.run();
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    /** An upward drag (y 500 to 300) on the view, as for load more. */
    static void dragUp(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 300, 0));
    }
}
