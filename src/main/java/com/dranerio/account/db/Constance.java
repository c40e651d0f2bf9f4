/*
 * Every URI here shares the one authority under which the provider must be registered, and each
 * table name is the URI's first path segment.
 */
package com.dranerio.account.db;

import android.net.Uri;

/**
 * URIs of the tables that the provider app keeps.
 */
public class Constance {
    public static final String AUTHORITY = "com.dranerio.local.message.db.DBContentProvider";

    public static final Uri MESSAGE_URI = Uri.parse("content://" + AUTHORITY + "/tb_message");
    // Its selection is a whole select statement.
    public static final Uri MESSAGE_URI_SPEC = Uri.parse("content://" + AUTHORITY + "/tb_message/spec");
    public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/tb_account");
}
