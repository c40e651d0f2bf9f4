/*
 * Reads and writes the provider's account table by userId. Every public call wraps its resolver
 * work in a Callable and passes it to execute, so the Subscriber gets exactly one value, or one
 * error, once the work is done. queryList is the one reader that queryAccountSync, queryAccount
 * and hasAccount build on. The single-item update and delete forward to their list forms.
 */
package com.dranerio.account.control;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.dranerio.account.db.Constance;
import com.dranerio.account.model.AccountInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Singleton over the content resolver for the account table. Each method runs its provider call
 * on an io thread and reports to the given Subscriber on the main thread.
 */
public class AccountManager implements BaseManager {

    private ContentResolver mResolver;

    /**
     * Volatile so the double-checked getInstance never hands another thread a reference to a
     * partly constructed object.
     */
    private static volatile AccountManager instance = null;

    private AccountManager(Context context) {
        this.mResolver = context.getContentResolver();
    }

    /**
     * Only the first caller's context is kept, as in MessageManager.
     */
    public static AccountManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AccountManager.class) {
                // Checked again under the lock because two threads can both pass the first check;
                // only the first to enter creates the instance.
                if (instance == null) {
                    instance = new AccountManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * fromCallable turns the callable's return into a single value and any exception it throws
     * into onError. A null return, as from queryAccountSync on an empty table, is passed on as the
     * value.
     */
    private <T> void execute(Callable<T> callable, Subscriber<T> subscriber) {
        Observable.fromCallable(callable)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    private static ContentValues getContentValues(AccountInfo info) {
        ContentValues values = new ContentValues();
        values.put("userId", info.getUserId());
        values.put("userName", info.getUserName());
        return values;
    }

    /**
     * Reads every row with no selection or sort order, so list order is whatever the provider
     * returns. A null cursor yields an empty list rather than null.
     */
    private List<AccountInfo> queryList() {
        List<AccountInfo> list = new ArrayList<>();
        Cursor cursor = mResolver.query(Constance.ACCOUNT_URI, null, null, null, null);
        if (cursor == null) {
            return list;
        }
        while (cursor.moveToNext()) {
            list.add(new AccountInfo(cursor.getString(cursor.getColumnIndexOrThrow("userId")),
                    cursor.getString(cursor.getColumnIndexOrThrow("userName"))));
        }
        cursor.close();
        return list;
    }

    /**
     * Blocks on the provider and returns the current account (the first stored), or null.
     */
    public AccountInfo queryAccountSync() {
        List<AccountInfo> list = queryList();
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public void insertAccount(final AccountInfo info, Subscriber<Boolean> subscriber) {
        execute(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // insert returns the new row's Uri, so a null Uri is reported as false.
                return mResolver.insert(Constance.ACCOUNT_URI, getContentValues(info)) != null;
            }
        }, subscriber);
    }

    @Override
    public void queryAccount(Subscriber<AccountInfo> subscriber) {
        execute(new Callable<AccountInfo>() {
            @Override
            public AccountInfo call() {
                return queryAccountSync();
            }
        }, subscriber);
    }

    @Override
    public void queryAccountList(Subscriber<List<AccountInfo>> subscriber) {
        execute(new Callable<List<AccountInfo>>() {
            @Override
            public List<AccountInfo> call() {
                return queryList();
            }
        }, subscriber);
    }

    @Override
    public void insertAccountList(final List<AccountInfo> infoList, Subscriber<Boolean> subscriber) {
        execute(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Success means every row was inserted: two accounts need bulkInsert to return 2,
                // and an empty list gives 0 == 0, so true.
                ContentValues[] values = new ContentValues[infoList.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = getContentValues(infoList.get(i));
                }
                return mResolver.bulkInsert(Constance.ACCOUNT_URI, values) == values.length;
            }
        }, subscriber);
    }

    @Override
    public void updateAccountList(final List<AccountInfo> infoList, Subscriber<Boolean> subscriber) {
        execute(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Rows are summed over all updates, so the result is true if any account matched:
                // updating u1 and u9 where only u1 is stored gives 1, so true.
                int rows = 0;
                for (AccountInfo info : infoList) {
                    rows += mResolver.update(Constance.ACCOUNT_URI, getContentValues(info), "userId =? ",
                            new String[]{info.getUserId()});
                }
                return rows > 0;
            }
        }, subscriber);
    }

    @Override
    public void updateAccount(AccountInfo info, Subscriber<Boolean> subscriber) {
        updateAccountList(Collections.singletonList(info), subscriber);
    }

    @Override
    public void hasAccount(Subscriber<Boolean> subscriber) {
        execute(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return queryAccountSync() != null;
            }
        }, subscriber);
    }

    @Override
    public void deleteAccountList(final List<String> ids, Subscriber<Boolean> subscriber) {
        execute(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One placeholder per id, with the ids as bound arguments: [u1, u2] gives "userId
                // in (?,?)" and args {u1, u2}. The result is true only when at least one row was
                // deleted, so deleting an absent id reports false.
                String where = "userId in (" + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
                return mResolver.delete(Constance.ACCOUNT_URI, where, ids.toArray(new String[0])) > 0;
            }
        }, subscriber);
    }

    @Override
    public void deleteAccount(String id, Subscriber<Boolean> subscriber) {
        deleteAccountList(Collections.singletonList(id), subscriber);
    }
}
