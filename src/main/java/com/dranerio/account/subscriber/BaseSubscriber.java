/*
 * Adapts an RxJava Subscriber to the two-method ResultListener, so each manager call ends in
 * either result or error.
 */
package com.dranerio.account.subscriber;

import com.dranerio.account.ResultListener;

import rx.Subscriber;

/**
 * Hands each value to listener.result and a failure to listener.error.
 */
public class BaseSubscriber<T> extends Subscriber<T> {
    private ResultListener<T> listener;

    public BaseSubscriber(ResultListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        // Throwables that are not Exceptions, such as Errors, are wrapped so the listener always
        // receives an Exception.
        listener.error(e instanceof Exception ? (Exception) e : new Exception(e));
    }

    @Override
    public void onNext(T t) {
        listener.result(t);
    }
}
