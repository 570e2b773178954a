package com.app.android.concentrated.transportation.models.utils.sqlite.account;

import android.content.Context;

import com.app.android.concentrated.transportation.models.utils.sqlite.SQLiteUtils;

/**
 * The user names that logged in on this device, newest first.
 */
public class LoginAccountSQLite extends SQLiteUtils {

    public LoginAccountSQLite(Context context) {
        super(context, "login_account.db");
    }
}
