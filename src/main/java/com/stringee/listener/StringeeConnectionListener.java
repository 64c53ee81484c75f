/*
 * Implemented by the app. StringeeClient calls onConnectionError when no server address is known.
 * Each method receives the client or the sending user involved.
 */
package com.stringee.listener;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;

import org.json.JSONObject;

/**
 * What the client reports about its connection, and the custom messages it receives.
 */
public interface StringeeConnectionListener {
    void onRequestNewToken(StringeeClient client);

    void onConnectionError(StringeeClient client, StringeeError error);

    void onCustomMessage(String fromUserId, JSONObject message);
}
