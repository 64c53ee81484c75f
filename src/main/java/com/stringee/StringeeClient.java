/*
 * Holds one client's session state and turns app calls into packets for the server. connect reads
 * userId and projectId from the token, then starts ConnectionCallback on a new thread.
 * connectToServer, or connectWithKnownAddresses when there is no address reply, opens the
 * ServerConnection that send writes through. Requests that expect a reply first store their
 * listener under a new request id from RequestState, in callbackListeners or in RequestState's own
 * maps. All shared maps are concurrent, so lookups and inserts need no outside locking.
 */
package com.stringee;

import android.content.Context;

import com.stringee.call.StringeeCall;
import com.stringee.call.StringeeCall2;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;
import com.stringee.listener.StringeeConnectionListener;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.Message;
import com.stringee.messaging.StringeeChange;
import com.stringee.messaging.listeners.CallbackListener;
import com.stringee.messaging.listeners.ChangeEventListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConnectionCallback;
import unnamed.FileUploadTask;
import unnamed.MessageDatabase;
import unnamed.MessageNotifier;
import unnamed.PushPreferences;
import unnamed.RequestParams;
import unnamed.RequestState;
import unnamed.ServerAddresses;
import unnamed.ServerConnection;
import unnamed.ServerEventType;
import unnamed.SignalEvent;
import unnamed.StringUtils;

/**
 * The app's entry point: connects to the platform with an access token and sends its requests.
 */
public class StringeeClient {
    public final Context context;
    public String accessToken;
    /**
     * Set true by connect before the token is parsed, and never cleared here.
     */
    public boolean connectCalled;
    /** Set when the access-token reply could not be read. */
    public boolean tokenReplyUnreadable;
    public StringeeConnectionListener connectionListener;
    public ChangeEventListener changeEventListener;
    public ServerConnection connection;
    /**
     * Calls waiting for the server's reply to their start request, keyed by the requestId that
     * makeCall sent.
     */
    public final Map<Integer, StringeeCall> pendingCalls = new ConcurrentHashMap<>();
    public final Map<String, StringeeCall> calls = new ConcurrentHashMap<>();
    public final Map<String, StringeeCall2> calls2 = new ConcurrentHashMap<>();
    /**
     * Listeners for getMessages and getConversationFromServer, keyed by the requestId sent in
     * their packet.
     */
    public final Map<Integer, CallbackListener> callbackListeners = new ConcurrentHashMap<>();
    /** Signalling events that could not be applied yet, by callId + deviceId. */
    public final Map<String, List<SignalEvent>> pendingSignals = new ConcurrentHashMap<>();
    /**
     * Read from the token by connect and left as it was if the token cannot be parsed; sendMessage
     * uses it as both sender and owner.
     */
    private String userId;
    private int projectId;

    public StringeeClient(Context context) {
        this.context = context;
    }

    public String getUserId() {
        return userId;
    }

    public int getProjectId() {
        return projectId;
    }

    /**
     * Stores the token, then reads the claims from its second dot-separated part,
     * base64url-decoded as UTF-8 JSON; for "a.b.c" only "b" is decoded. A token with no dot raises
     * ArrayIndexOutOfBoundsException, bad base64 raises IllegalArgumentException and bad JSON
     * raises JSONException. Each is printed, userId and projectId keep their old values, and the
     * connection thread still starts. A missing claim gives "" or 0 through optString and optInt.
     */
    public void connect(String token) {
        accessToken = token;
        connectCalled = true;
        try {
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
            userId = payload.optString("userId");
            projectId = payload.optInt("projectId");
        } catch (JSONException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // The address request runs on its own thread, so connect returns before any connection
        // exists; send needs connection to be set first.
        new Thread(new ConnectionCallback(this)).start();
    }

    /**
     * Creates the key's list on first use. CopyOnWriteArrayList lets events be added and iterated
     * from several threads without locking, and it keeps duplicates in arrival order.
     */
    public void addPendingSignal(String key, SignalEvent event) {
        pendingSignals.computeIfAbsent(key, unused -> new CopyOnWriteArrayList<>()).add(event);
    }

    /** Opens the socket to the first known server address and authenticates on it. */
    public static void connectToServer(StringeeClient client, String response) {
        try {
            client.connection = new ServerConnection(client, ServerAddresses.addresses.get(0));
            // Authenticates with the token that connect stored.
            client.send(ServerEventType.AUTH, "accessToken", client.accessToken);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The fallback when the token reply could not be read: the addresses already known, if any. */
    public static void connectWithKnownAddresses(StringeeClient client, String response) {
        // With no known address, the listener gets code -1 with the raw reply text; with no
        // listener set, nothing is reported.
        if (!ServerAddresses.addresses.isEmpty()) {
            connectToServer(client, response);
        } else if (client.connectionListener != null) {
            client.connectionListener.onConnectionError(client, new StringeeError(-1, response));
        }
    }

    /** Sends one packet with the given name and value pairs. */
    public void send(ServerEventType type, Object... fields) {
        RequestParams params = new RequestParams(type);
        try {
            for (int n = 0; n < fields.length; n += 2) {
                params.put((String) fields[n], fields[n + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        connection.send(params);
    }

    /**
     * Gives the message a fresh random localId, this user as sender and owner, SEND, SENT and the
     * current time. It then stores the message and announces an INSERT before anything reaches the
     * server. The listener waits in RequestState.listeners under a new request id. A message with
     * no file path goes straight to MessageNotifier; one with a path goes through FileUploadTask
     * first.
     */
    public void sendMessage(Message message, StatusListener listener) {
        message.localId = UUID.randomUUID().toString();
        message.senderId = userId;
        message.clientId = userId;
        message.msgType = Message.MsgType.SEND;
        message.setState(Message.State.SENT);
        message.setCreatedAt(System.currentTimeMillis());
        // Rows are unique on (local_id, user_id), and the random localId makes this a new row.
        MessageDatabase.getInstance(context).insertMessage(message);
        if (changeEventListener != null) {
            changeEventListener.onChangeEvent(new StringeeChange(StringeeChange.Type.INSERT, message));
        }
        int requestId = RequestState.nextRequestId();
        RequestState.listeners.put(requestId, listener);
        if (StringUtils.isEmpty(message.getFilePath())) {
            MessageNotifier.notify(this, requestId, message);
        } else {
            new FileUploadTask(this, requestId, message).execute(message);
        }
    }

    public void getMessages(String convId, CallbackListener<List<Message>> listener) {
        request(ServerEventType.GET_MESSAGES, convId, listener);
    }

    public void getConversationFromServer(String convId, CallbackListener<Conversation> listener) {
        request(ServerEventType.GET_CONVERSATION, convId, listener);
    }

    /**
     * The listener is stored before sending, so a reply that comes back quickly can still find it.
     * requestId and convId are the only fields in the packet.
     */
    private void request(ServerEventType type, String convId, CallbackListener<?> listener) {
        int requestId = RequestState.nextRequestId();
        callbackListeners.put(requestId, listener);
        send(type, "requestId", requestId, "convId", convId);
    }

    public void sendCustomMessage(String toUser, JSONObject message) {
        send(ServerEventType.CUSTOM_MESSAGE, "toUser", toUser, "message", message);
    }

    /** Remembers the token to drop from the push settings, then asks the server to forget it. */
    public void unregisterPushToken(String token, StatusListener listener) {
        PushPreferences preferences = PushPreferences.getInstance(context);
        try {
            String stored = preferences.getValue("push_unregister");
            JSONArray entries = stored == null ? new JSONArray() : new JSONArray(stored);
            entries.put(new JSONObject().put("user_name", context.getPackageName() + "." + projectId + "." + userId).put("token", token));
            preferences.editor.putString("push_unregister", entries.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The listener waits in RequestState.listeners for the reply to PUSH_UNREGISTER.
        int requestId = RequestState.nextRequestId();
        RequestState.listeners.put(requestId, listener);
        send(ServerEventType.PUSH_UNREGISTER, "requestId", requestId, "deviceToken", token, "packageName", context.getPackageName());
    }
}
