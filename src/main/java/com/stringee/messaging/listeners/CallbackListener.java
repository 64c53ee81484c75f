/*
 * onSuccess must be implemented. onError does nothing by default, so an error is dropped unless it
 * is overridden.
 */
package com.stringee.messaging.listeners;

import com.stringee.exception.StringeeError;

/**
 * The result of one request, or its error.
 */
public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(StringeeError error) {
    }
}
