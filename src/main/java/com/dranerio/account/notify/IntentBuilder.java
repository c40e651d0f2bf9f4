/*
 * Puts the msgId under EXTRA_MSG_ID, which ResponseMessageReceiver reads with the same constant.
 */
package com.dranerio.account.notify;

import android.content.Intent;

/**
 * Builds the broadcasts that carry a msgId between this library and the message service.
 */
public class IntentBuilder {
    public static final String EXTRA_MSG_ID = "msgId";

    public static Intent builderMessageIntent(String action, String msgId) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_MSG_ID, msgId);
        return intent;
    }
}
