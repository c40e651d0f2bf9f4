package com.dranerio.account.control;

import android.content.Context;

import com.dranerio.account.model.AccountInfo;

/**
 * Caches the current account for synchronous callers, loading it on first use. An account change
 * heard by AccountManagerClient clears the cache.
 */
public class AccountStateManager {
    private static AccountStateManager instance = null;

    private AccountStateManager() {

    }

    public static AccountStateManager getInstance() {
        if (instance == null) {
            synchronized (AccountStateManager.class) {
                if (instance == null) {
                    instance = new AccountStateManager();
                }
            }
        }
        return instance;
    }

    private Context mContext;
    private AccountInfo mAccountInfo;

    /**
     * Must run before getAccountInfo. The context is stored as given.
     */
    public void init(Context context) {
        mContext = context;
    }

    /**
     * The first call after a change blocks on a synchronous query. A null result is not cached, so
     * each call queries again until an account exists.
     */
    public synchronized AccountInfo getAccountInfo() {
        if (mAccountInfo == null) {
            mAccountInfo = AccountManager.getInstance(mContext).queryAccountSync();
        }
        return mAccountInfo;
    }

    public synchronized void clearAccountInfo() {
        mAccountInfo = null;
    }
}
