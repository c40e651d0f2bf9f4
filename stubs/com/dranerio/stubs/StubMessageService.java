package com.dranerio.stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dranerio.account.notify.IntentBuilder;
import com.dranerio.account.notify.ResponseMessageReceiver;

/**
 * Stand-in for the message service app: for each send request (AccountManagerClient.SERVICE_ACTION)
 * it answers with the response broadcast for that msgId, as the service does once the message has
 * gone out. Register it for that action.
 */
public class StubMessageService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Replies at once without sending any message; every request extra except the msgId is
        // ignored.
        context.sendBroadcast(IntentBuilder.builderMessageIntent(ResponseMessageReceiver.ACTION,
                intent.getStringExtra(IntentBuilder.EXTRA_MSG_ID)));
    }
}
