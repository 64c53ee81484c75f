/*
 * Callers must implement both methods; ErrorNotifier calls onError.
 */
package com.stringee.listener;

import com.stringee.exception.StringeeError;

/**
 * The outcome of one request.
 */
public abstract class StatusListener {
    public abstract void onSuccess();

    public abstract void onError(StringeeError error);
}
