/*
 * Callbacks that AccountManagerClient passes to each registered listener for messages, account
 * changes and deletions, and connectivity.
 */
package com.dranerio.account;

import com.dranerio.account.model.AccountInfo;
import com.dranerio.account.model.ZkLocalMessage;

public interface ClientListener {
    void chatMessageResponse(ZkLocalMessage message);
    void extraMessageResponse(ZkLocalMessage message);
    void accountChange(AccountInfo info);
    void accountDelete();
    void netChangeResult(boolean isOnline);

}
