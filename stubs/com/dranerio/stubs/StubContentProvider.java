/*
 * Tables live in a database made in onCreate with no file, so each new provider instance starts
 * empty. Any URI with two or more path segments runs its selection as raw SQL, and account
 * broadcasts go out even when no row changed.
 */
package com.dranerio.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dranerio.account.notify.AccountMessageReceiver;

/**
 * Stand-in for the provider app's content provider: an in-memory SQLite database with tb_message
 * and tb_account. A query on tb_message/spec runs its selection as the whole statement. Each
 * change to tb_account is broadcast with task type 2 (insert), 3 (update) or 4 (delete).
 */
public class StubContentProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table tb_message (msgId text, sendUserId text, toUserList text, groupId text,"
                + " chatContent text, messageType integer, retCode integer, time integer)");
        db.execSQL("create table tb_account (userId text, userName text)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private void accountChanged(Uri uri, int taskType) {
        if ("tb_account".equals(table(uri))) {
            getContext().sendBroadcast(new Intent(AccountMessageReceiver.ACTION)
                    .putExtra(AccountMessageReceiver.EXTRA_TASK_TYPE, taskType));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().size() > 1) {
            return db.rawQuery(selection, selectionArgs);
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = db.insert(table(uri), null, values);
        accountChanged(uri, 2);
        return rowId == -1 ? null : ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = db.update(table(uri), values, selection, selectionArgs);
        accountChanged(uri, 3);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = db.delete(table(uri), selection, selectionArgs);
        accountChanged(uri, 4);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
