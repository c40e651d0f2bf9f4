/*
 * Forwards the provider's account-change broadcast to the client that ClientReceiver.register
 * stored before registering.
 */
package com.dranerio.account.notify;

import android.content.Context;
import android.content.Intent;

/**
 * Hears the provider app's account broadcast and hands its task type (2 insert, 3 update,
 * 4 delete) to the client.
 */
public class AccountMessageReceiver extends ClientReceiver {
    public static final String ACTION = "com.dranerio.account.notify.AccountMessageReceiver";
    public static final String EXTRA_TASK_TYPE = "taskType";

    public AccountMessageReceiver() {
        super(ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the extra passes 0, which is none of the three task types.
        client.accountChange(intent.getIntExtra(EXTRA_TASK_TYPE, 0));
    }
}
