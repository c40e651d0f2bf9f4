/*
 * Keeps the tb_message column mapping in one place. The first method writes every ZkLocalMessage
 * field under its column name, and the second reads the cursor's current row into a new message.
 * The third copies a whole first row without naming any columns.
 */
package com.dranerio.account.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.dranerio.account.model.ZkLocalMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Converts messages to and from tb_message rows. toUserList is stored joined with commas.
 */
public class TransformHelper {

    public static ContentValues getZkLocalMessageContentValues(ZkLocalMessage message) {
        ContentValues values = new ContentValues();
        values.put("msgId", message.getMsgId());
        values.put("sendUserId", message.getSendUserId());
        List<String> toUserList = message.getToUserList();
        // A null list becomes "" so the column is never null; [b, c] is stored as "b,c".
        values.put("toUserList", toUserList == null ? "" : TextUtils.join(",", toUserList));
        values.put("groupId", message.getGroupId());
        values.put("chatContent", message.getChatContent());
        values.put("messageType", message.getMessageType());
        values.put("retCode", message.getRetCode());
        values.put("time", message.getTime());
        return values;
    }

    /**
     * Reads the row the cursor stands on, or returns null when it stands on none.
     */
    public static ZkLocalMessage getZkLocalMessage(Cursor cursor) {
        // The cursor is not moved here, so a caller must position it first, for example with
        // moveToFirst or inside a moveToNext loop.
        if (cursor == null || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return null;
        }
        ZkLocalMessage message = new ZkLocalMessage();
        message.setMsgId(cursor.getString(cursor.getColumnIndexOrThrow("msgId")));
        message.setSendUserId(cursor.getString(cursor.getColumnIndexOrThrow("sendUserId")));
        String toUserList = cursor.getString(cursor.getColumnIndexOrThrow("toUserList"));
        // split drops trailing empty strings, so "b,c" gives [b, c] and "b," gives [b]; null or ""
        // gives an empty list. Copying into an ArrayList makes the list growable, which
        // Arrays.asList is not.
        message.setToUserList(TextUtils.isEmpty(toUserList) ? new ArrayList<String>()
                : new ArrayList<String>(Arrays.asList(toUserList.split(","))));
        message.setGroupId(cursor.getString(cursor.getColumnIndexOrThrow("groupId")));
        message.setChatContent(cursor.getString(cursor.getColumnIndexOrThrow("chatContent")));
        message.setMessageType(cursor.getInt(cursor.getColumnIndexOrThrow("messageType")));
        message.setRetCode(cursor.getInt(cursor.getColumnIndexOrThrow("retCode")));
        message.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("time")));
        return message;
    }

    /**
     * The values of the cursor's first row, or null when it has none.
     */
    public static ContentValues getContentValuesByCursor(Cursor cursor) {
        // moveToFirst leaves the cursor on row 0; closing it stays with the caller.
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }
        ContentValues values = new ContentValues();
        // Blob columns are copied as blobs and all others as strings, so numeric columns come back
        // as text.
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return values;
    }
}
