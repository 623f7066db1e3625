/*
 * SQLite store mapping a content id to one resolved download URL in the resolved_download table of
 * jp-download-resolved.db. put upserts a row, get reads at most one and returns null when none
 * exists, and remove deletes by id. Each call gets its database from the helper on demand.
 * resolvedCachedDownloadUrl reads the same file through a cached copy.
 */
package com.jp.runtime.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jp.bootstrap.internal.ObjectUtils;

public final class JpResolvedDownloadStore extends SQLiteOpenHelper {
    public JpResolvedDownloadStore(Context context) {
        // The application context keeps the helper from holding a shorter-lived context.
        super(context.getApplicationContext(), "jp-download-resolved.db", null, 1);
    }

    public final String get(String contentId) {
        String string;
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query("resolved_download", new String[]{"url"}, "content_id = ?", new String[]{contentId}, null, null, null, "1");
        try {
            if (cursor.moveToFirst()) {
                string = cursor.getString(0);
            } else {
                string = null;
            }
        } catch (Throwable e) {
            ObjectUtils.closeFinally(cursor, e);
            throw e;
        }
        ObjectUtils.closeFinally(cursor, null);
        return string;
    }

    public final void put(String contentId, String url) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("content_id", contentId);
        values.put("url", url);
        // Conflict algorithm 5 is CONFLICT_REPLACE, so an existing row with the same content_id
        // primary key is replaced and put serves as both insert and update.
        database.insertWithOnConflict("resolved_download", null, values, 5);
    }

    public final void remove(String contentId) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete("resolved_download", "content_id = ?", new String[]{contentId});
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // content_id is the primary key, which gives the one-URL-per-id rule that put relies on.
        db.execSQL("CREATE TABLE resolved_download (content_id TEXT PRIMARY KEY, url TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
