package com.app.android.concentrated.transportation.models.utils.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A local list of text records, newest first. This one holds the mall items waiting to be packed,
 * each a JSON row; the account and unread stores keep their own lists the same way.
 */
public class SQLiteUtils extends SQLiteOpenHelper {

    public SQLiteUtils(Context context) {
        this(context, "mall_pack.db");
    }

    protected SQLiteUtils(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE records (content TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertData(String content) {
        getWritableDatabase().execSQL("INSERT INTO records (content) VALUES (?)", new Object[]{content});
    }

    /**
     * Records containing the filter; "" gives them all.
     */
    public List<String> queryData(String filter) {
        List<String> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT content FROM records WHERE content LIKE ? ORDER BY rowid DESC",
                new String[]{"%" + filter + "%"})) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        }
        return list;
    }

    public boolean hasData(String content) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM records WHERE content = ?", new String[]{content})) {
            return cursor.moveToFirst();
        }
    }

    public void delete(String content) {
        getWritableDatabase().delete("records", "content = ?", new String[]{content});
    }

    public void deleteData() {
        getWritableDatabase().delete("records", null, null);
    }
}
