/*
 * Robolectric tests that drive the account screens through clicks and typed text: login from the
 * Mine tab, sign-up, password reset, profile edits, avatar upload, password change, logout, an
 * expired token and the client-side form checks. Most tests first create a user with inherited
 * helpers. They then check what the screens show, the stored account preferences and, through
 * call, what the server answers. Errors are read through warning, which also confirms the
 * PopupWarning so the next step can proceed.
 */
package com.app.android.concentrated.transportation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.sqlite.SQLiteUtils;
import com.app.android.concentrated.transportation.views.activities.ActivityMain;
import com.app.android.concentrated.transportation.views.activities.account.ActivityAccount;
import com.app.android.concentrated.transportation.views.activities.account.ActivityAlter;
import com.app.android.concentrated.transportation.views.activities.account.ActivityAvatar;
import com.app.android.concentrated.transportation.views.activities.account.ActivityEdit;
import com.app.android.concentrated.transportation.views.activities.account.ActivityForget;
import com.app.android.concentrated.transportation.views.activities.account.ActivityLogin;
import com.app.android.concentrated.transportation.views.activities.account.ActivitySignUp;
import com.app.android.concentrated.transportation.views.services.TokenGetterService;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupWarning;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

public class AccountTest extends AppTest {

    /**
     * Bytes decoded once from the Base64 constant. They are written to the cache as the picked
     * image and later compared with what the avatar URL serves.
     */
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);

    @Test
    public void logInFromMineTab() throws Exception {
        String name = register("secret1");
        // Asks for 30 points for the new user, the value mineIntegral is later expected to show.
        staff("points?username=" + name + "&type=1&total=30&description=gift");
        run(startedService(TokenGetterService.class));
        // The service run is expected to store account_token before the login screen is used.
        waitFor(() -> account().contains("account_token"));
        ActivityMain main = main(2);
        main.findViewById(R.id.mineInfo).performClick();
        ActivityLogin login = next(main, ActivityLogin.class);
        type(login, R.id.signInAccount, name);
        type(login, R.id.signInPassword, "wrong1");
        // Tapping 同意 before the first attempt clears the agreement check, so the wrong password
        // reaches the server and comes back as its error.
        tapText(login, "同意");
        tapText(login, "登錄");
        assertEquals("賬號或密碼錯誤", warning());
        type(login, R.id.signInPassword, "secret1");
        tapText(login, "登錄");
        waitFor(() -> account().getBoolean("account_is_login", false));
        run(startedService(TokenGetterService.class));
        // Advancing the main looper 500 ms lets delayed work after a successful login finish the
        // login activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(login.isFinishing());
        waitFor(() -> text(main, R.id.mineNick).equals(name));
        assertTrue(text(main, R.id.mineCode).matches("會員號：CT\\d+"));
        assertEquals("30", text(main, R.id.mineIntegral));
        assertEquals("3", text(main, R.id.mineCoupon));

        // A second login screen must offer the saved name as its first suggestion and prefill both
        // the name and the password.
        AutoCompleteTextView again = start(ActivityLogin.class, new Intent()).findViewById(R.id.signInAccount);
        assertEquals(name, again.getAdapter().getItem(0));
        assertEquals(name, again.getText().toString());
        assertEquals("secret1", text(again.getRootView().findViewById(R.id.signInPassword)));
    }

    @Test
    public void registerFromLoginScreen() throws Exception {
        // taken already exists, so the first submit gets the duplicate-name warning. name is fresh
        // and is used for the second submit.
        String taken = register("secret1"), name = uniqueName("new"), email = name + "@mail.test";
        ActivityLogin login = start(ActivityLogin.class, new Intent());
        tapText(login, "註冊");
        ActivitySignUp signUp = next(login, ActivitySignUp.class);
        type(signUp, R.id.signUpEmail, email);
        signUp.findViewById(R.id.signUpObtain).performClick();
        waitFor(() -> text(signUp, R.id.signUpObtain).startsWith("剩餘"));
        // While the countdown text shows, the obtain button must not accept clicks.
        assertFalse(signUp.findViewById(R.id.signUpObtain).isClickable());
        type(signUp, R.id.signUpCode, mailCode(email));
        type(signUp, R.id.signUpAccount, taken);
        type(signUp, R.id.signUpPhone, "91234567");
        type(signUp, R.id.signUpPassword, "secret1");
        type(signUp, R.id.signUpAgain, "secret1");
        tapText(signUp, "註冊");
        assertEquals("該用戶名已被註冊，請重新輸入", warning());
        type(signUp, R.id.signUpAccount, name);
        tapText(signUp, "註冊");
        assertEquals(app().getString(R.string.register_success), warning());
        assertTrue(signUp.isFinishing());
        // Confirms through the checkUsername endpoint that the account now exists on the server.
        assertTrue(new JSONObject(call("account/checkUsername", "username", name)).getBoolean("exists"));
        // Sixty seconds of looper time lets the countdown run out, after which the obtain button
        // is clickable again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(signUp.findViewById(R.id.signUpObtain).isClickable());
    }

    @Test
    public void resetForgottenPassword() throws Exception {
        String name = register("secret1"), email = name + "@mail.test";
        ActivityLogin login = start(ActivityLogin.class, new Intent());
        tapText(login, "忘記密碼");
        ActivityForget forget = next(login, ActivityForget.class);
        type(forget, R.id.forgetEmail, email);
        forget.findViewById(R.id.forgetObtain).performClick();
        waitFor(() -> text(forget, R.id.forgetObtain).startsWith("剩餘"));
        type(forget, R.id.forgetCode, mailCode(email));
        type(forget, R.id.forgetPassword, "secret2");
        type(forget, R.id.forgetAgain, "secret2");
        tapText(forget, "重置密碼");
        waitFor(forget::isFinishing);
        assertEquals(app().getString(R.string.forget_new_password_success), ShadowToast.getTextOfLatestToast());
        // A server login with secret2 shows that the reset password was stored.
        logsIn(name, "secret2");
    }

    @Test
    public void editProfileFields() throws Exception {
        String name = loggedIn();
        ActivityMain main = main(2);
        waitFor(() -> text(main, R.id.mineNick).equals(name));
        main.findViewById(R.id.mineAccount).performClick();
        ActivityAccount profile = next(main, ActivityAccount.class);
        String female = app().getString(R.string.account_gender_female);
        // edit returns what the editor showed first, so these lines also check that the nick and
        // email editors open with the current values.
        assertEquals(name, edit(profile, R.id.accountNick, "nick" + name));
        assertEquals(name + "@mail.test", edit(profile, R.id.accountEmail, "new" + name + "@mail.test"));
        edit(profile, R.id.accountIntroduce, "Hello there");
        edit(profile, R.id.accountGender, female);
        // Gender is stored as an int. Choosing the female option is expected to store 2.
        waitFor(() -> account().getInt("ACCOUNT_GENDER", 0) == 2);
        assertEquals("new" + name + "@mail.test", account().getString("ACCOUNT_EMAIL", null));
        assertEquals("Hello there", account().getString("ACCOUNT_INTRODUCE", null));
        assertEquals("nick" + name, text(main, R.id.mineNick));
    }

    @Test
    public void changeAvatarFromMineTab() throws Exception {
        loggedIn();
        grantStorage();
        ActivityMain main = main(2);
        main.findViewById(R.id.mineAvatar).performClick();
        ActivityAvatar avatar = next(main, ActivityAvatar.class);
        avatar.findViewById(R.id.avatarView).performClick();
        dialog(R.id.pickerLocal).performClick();
        // The pick intent is captured rather than launched. receiveResult then returns a file URI
        // that points at the bytes written to the cache directory.
        Intent pick = shadowOf(avatar).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = new File(app().getCacheDir(), "me.png");
        Files.write(png.toPath(), PNG);
        shadowOf(avatar).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        avatar.findViewById(R.id.avatarFinish).performClick();
        waitFor(() -> AppUtils.isValidStr(account().getString("ACCOUNT_AVATAR", null)));
        String url = account().getString("ACCOUNT_AVATAR", null);
        // Downloads from the stored avatar URL and expects exactly the uploaded bytes back.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(PNG, in.readAllBytes());
        }
        assertEquals(View.GONE, avatar.findViewById(R.id.avatarFinish).getVisibility());
        // The URL appearing as the Glide model shows that both the Mine tab and the profile page
        // load the new avatar.
        assertTrue(glideModel(main.findViewById(R.id.mineAvatar)).contains("[model=" + url + ","));
        main.findViewById(R.id.mineAccount).performClick();
        assertTrue(glideModel(next(main, ActivityAccount.class).findViewById(R.id.accountAvatar)).contains("[model=" + url + ","));
    }

    @Test
    public void changePasswordFromMineTab() throws Exception {
        String name = loggedIn();
        ActivityMain main = main(2);
        main.findViewById(R.id.mineAlter).performClick();
        ActivityAlter alter = next(main, ActivityAlter.class);
        type(alter, R.id.alterPre, "wrong1");
        type(alter, R.id.alterNew, "secret2");
        type(alter, R.id.alterAgain, "secret2");
        tapText(alter, "確認修改");
        assertEquals("原密碼錯誤", warning());
        type(alter, R.id.alterPre, "secret1");
        tapText(alter, "確認修改");
        waitFor(alter::isFinishing);
        assertEquals(app().getString(R.string.account_edit_success), ShadowToast.getTextOfLatestToast());
        // A server login with secret2 shows that the change reached the server.
        logsIn(name, "secret2");
    }

    @Test
    public void logOutFromProfile() throws Exception {
        String name = loggedIn();
        // Stores one local row first, so the test can check that logout empties the local data as
        // well.
        try (SQLiteUtils pack = new SQLiteUtils(app())) {
            pack.insertData("{\"id\":\"1\"}");
        }
        ActivityMain main = main(2);
        waitFor(() -> text(main, R.id.mineNick).equals(name));
        main.findViewById(R.id.mineAccount).performClick();
        ActivityAccount profile = next(main, ActivityAccount.class);
        tapText(profile, "退出登錄");
        // promptRight is PopupPrompt's right button, whose listener receives true, the confirming
        // choice.
        dialog(R.id.promptRight).performClick();
        waitFor(profile::isFinishing);
        // After logout, every account preference is gone, the local rows are cleared, the Mine
        // header is reset and TokenGetterService has been started.
        assertTrue(account().getAll().isEmpty());
        try (SQLiteUtils pack = new SQLiteUtils(app())) {
            assertTrue(pack.queryData("").isEmpty());
        }
        assertEquals(app().getString(R.string.app_wait_login), text(main, R.id.mineNick));
        assertEquals("0", text(main, R.id.mineIntegral));
        assertNotNull(startedService(TokenGetterService.class));
    }

    @Test
    public void expiredTokenOpensLogin() throws Exception {
        loggedIn();
        // An unknown token should make the next request fail as expired. commit writes it
        // synchronously, before the main screen starts.
        account().edit().putString("account_token", "unknown").commit();
        ActivityMain main = main(2);
        waitFor(() -> !account().contains("account_is_login"));
        next(main, ActivityLogin.class);
        assertEquals(app().getString(R.string.app_expired), ShadowToast.getTextOfLatestToast());
        assertEquals(app().getString(R.string.app_wait_login), text(main, R.id.mineNick));
    }

    @Test
    public void formsCheckBeforeSending() {
        // Each screen starts with empty fields, so every click stops at a client-side check and no
        // dialog should appear.
        ActivityLogin login = start(ActivityLogin.class, new Intent());
        checks(button(login, "登錄"), R.string.login_account_enter, R.id.signInAccount, R.string.sign_in_password_enter,
                R.id.signInPassword, R.string.sign_in_check);
        ActivitySignUp signUp = start(ActivitySignUp.class, new Intent());
        // The obtain button's only check is that the email is filled in.
        checks(signUp.findViewById(R.id.signUpObtain), R.string.register_email_enter);
        checks(button(signUp, "註冊"), R.string.register_account_enter, R.id.signUpAccount, R.string.register_phone_enter,
                R.id.signUpPhone, R.string.register_password_enter, R.id.signUpPassword, R.string.register_password_enter_again,
                R.id.signUpAgain, R.string.register_password_enter_error);
        ActivityForget forget = start(ActivityForget.class, new Intent());
        checks(forget.findViewById(R.id.forgetObtain), R.string.register_email_enter);
        checks(button(forget, "重置密碼"), R.string.register_email_enter, R.id.forgetEmail, R.string.register_code_enter,
                R.id.forgetCode, R.string.register_password_enter, R.id.forgetPassword, R.string.register_password_enter_again,
                R.id.forgetAgain, R.string.register_password_enter_error);
        ActivityAlter alter = start(ActivityAlter.class, new Intent());
        checks(button(alter, "確認修改"), R.string.alter_old, R.id.alterPre, R.string.forget_new_password_enter, R.id.alterNew,
                R.string.forget_new_password_enter_again, R.id.alterAgain, R.string.register_password_enter_error);
    }

    /** Taps the button once per message, filling the field that follows it in between; every field
     * gets its own value, so the last two (password and repeat) differ. */
    private static void checks(View button, int... messageThenField) {
        for (int i = 0; i < messageThenField.length; i += 2) {
            // Resetting each round means the assertion sees only this click's toast, not one left
            // over from an earlier round.
            ShadowToast.reset();
            button.performClick();
            assertEquals(app().getString(messageThenField[i]), ShadowToast.getTextOfLatestToast());
            if (i + 1 < messageThenField.length) {
                ((TextView) button.getRootView().findViewById(messageThenField[i + 1])).setText("v" + i);
            }
        }
        // No warning dialog may be showing, which shows that the checks stopped each click before
        // anything was sent.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens a profile row's editor, enters the value (or taps it for gender), saves and hands the
     * editor's result back; returns what the editor showed first. */
    private static String edit(ActivityAccount profile, int row, String value) {
        profile.findViewById(row).performClick();
        ActivityEdit edit = next(profile, ActivityEdit.class);
        String shown = text(edit, R.id.editEnter);
        if (row == R.id.accountGender) {
            tapText(edit, value);
        } else {
            type(edit, R.id.editEnter, value);
        }
        edit.findViewById(R.id.editFinish).performClick();
        waitFor(edit::isFinishing);
        // The editor's result is handed back by hand, with its own intent, result code and data,
        // because the profile screen does not receive it by itself here.
        shadowOf(profile).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals(value, text(profile, row));
        return shown;
    }

    private static void logsIn(String name, String password) throws Exception {
        // Fetches a fresh token, then logs in through the server directly with the encrypted
        // password, without the login screen.
        String token = new JSONObject(call("base/getToken", "token", "")).getString("token");
        call("account/loginWithUsernamePassword", "token", token, "username", name, "password", AppUtils.Encrypt(password));
    }

    /** The content of the warning shown, after confirming it. */
    private static String warning() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PopupWarning && ShadowDialog.getLatestDialog().isShowing());
        String content = text(dialog(R.id.warningContent));
        dialog(R.id.warningConfirm).performClick();
        // Idling the main looper runs the work that follows the confirm click, such as finishing
        // the activity, before the caller asserts.
        shadowOf(getMainLooper()).idle();
        return content;
    }

    private static String glideModel(View view) {
        // Returns the string form of the tag Glide keeps on the view. Callers search it for
        // "[model=" followed by the URL.
        return String.valueOf(view.getTag(R.id.glide_custom_view_target_tag));
    }
}
