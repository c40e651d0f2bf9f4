/*
 * Asynchronous account storage operations. Each reports its outcome through an rx Subscriber
 * instead of returning a value. AccountManagerClient holds one and calls only the single-account
 * insert, query, update and delete. The list operations and hasAccount are not called from there.
 */
package com.dranerio.account.control;

import com.dranerio.account.model.AccountInfo;

import java.util.List;

import rx.Subscriber;

public interface BaseManager {
    void insertAccount(AccountInfo info, Subscriber<Boolean> subscriber);

    void queryAccount(Subscriber<AccountInfo> subscriber);

    void queryAccountList(Subscriber<List<AccountInfo>> subscriber);

    void insertAccountList(List<AccountInfo> infoList, Subscriber<Boolean> subscriber);

    void updateAccountList(List<AccountInfo> infoList, Subscriber<Boolean> subscriber);

    void updateAccount(AccountInfo info, Subscriber<Boolean> subscriber);

    void hasAccount(Subscriber<Boolean> subscriber);

    //删除当前数据中保存的本地账号信息
    void deleteAccountList(List<String> ids, Subscriber<Boolean> subscriber);

    void deleteAccount(String id, Subscriber<Boolean> subscriber);
}
