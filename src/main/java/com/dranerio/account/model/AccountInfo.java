/*
 * Immutable pair of userId and userName, written to and read from the two tb_account columns of
 * the same names by AccountManager.
 */
package com.dranerio.account.model;

/**
 * The account kept in the provider's account table.
 */
public class AccountInfo {
    private String userId;
    private String userName;

    public AccountInfo(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
