/*
 * Callback pair the client wraps in a subscriber for each asynchronous call.
 */
package com.dranerio.account;

public interface ResultListener<T> {
    void result(T data);
    void error(Exception e);
}
