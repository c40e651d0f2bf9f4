/*
 * Each subclass fixes one action. register stores the client before registering, so onReceive
 * always has it, and unregister undoes the registration.
 */
package com.dranerio.account.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.dranerio.account.AccountManagerClient;

/**
 * A receiver that hands broadcasts of its one action to the client.
 */
abstract class ClientReceiver extends BroadcastReceiver {
    private final String action;
    protected AccountManagerClient client;

    ClientReceiver(String action) {
        this.action = action;
    }

    public void register(Context context, AccountManagerClient client) {
        this.client = client;
        IntentFilter filter = new IntentFilter(action);
        // The broadcasts come from other apps.
        if (Build.VERSION.SDK_INT >= 33) {
            // The flag argument exists only from API 33, hence the check; RECEIVER_EXPORTED lets
            // broadcasts from other apps arrive.
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    public void unregister(Context context) {
        // Android throws IllegalArgumentException if this receiver is not currently registered, so
        // register must come first.
        context.unregisterReceiver(this);
    }
}
