/*
 * Tells its two kinds of broadcast apart by their extras alone, since both share one action.
 */
package com.dranerio.account.notify;

import android.content.Context;
import android.content.Intent;

/**
 * Hears the message service's broadcasts: a response carrying a msgId, or the online state.
 */
public class ResponseMessageReceiver extends ClientReceiver {
    public static final String ACTION = "com.dranerio.account.notify.ResponseMessageReceiver";
    public static final String EXTRA_ONLINE = "isOnline";

    public ResponseMessageReceiver() {
        super(ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String msgId = intent.getStringExtra(IntentBuilder.EXTRA_MSG_ID);
        // A msgId wins even when isOnline is also present; an intent with neither extra is
        // dropped.
        if (msgId != null) {
            client.messageChange(msgId);
        } else if (intent.hasExtra(EXTRA_ONLINE)) {
            // hasExtra was checked first, so the false default never decides the result.
            client.netChange(intent.getBooleanExtra(EXTRA_ONLINE, false));
        }
    }
}
