/*
 * Set as StringeeClient.changeEventListener. sendMessage calls it once with an INSERT after
 * storing a message.
 */
package com.stringee.messaging.listeners;

import com.stringee.messaging.StringeeChange;

/**
 * Told of each message or conversation that is inserted, updated or deleted.
 */
public interface ChangeEventListener {
    void onChangeEvent(StringeeChange change);
}
