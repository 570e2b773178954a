package com.app.android.concentrated.transportation.models.utils.sqlite.unread;

import android.content.Context;

import com.app.android.concentrated.transportation.models.utils.sqlite.SQLiteUtils;

/**
 * Read marks of notices, as "id:<id>_read" and "id:<id>_unread" records.
 */
public class UnReadSQLite extends SQLiteUtils {

    public UnReadSQLite(Context context) {
        super(context, "unread.db");
    }
}
