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
 * j is the Context, k the access token, i whether connect was called, t whether the token reply
 * could not be read, a_3 the connection listener, b the change listener, f the socket, A the
 * pending make-call requests, C and D the calls by callId, I the pending replies by requestId.
 */
public class StringeeClient {
    public final Context j;
    public String k;
    public boolean i;
    public boolean t;
    public StringeeConnectionListener a_3;
    public ChangeEventListener b;
    public ServerConnection f;
    public final Map<Integer, StringeeCall> A = new ConcurrentHashMap<>();
    public final Map<String, StringeeCall> C = new ConcurrentHashMap<>();
    public final Map<String, StringeeCall2> D = new ConcurrentHashMap<>();
    public final Map<Integer, CallbackListener> I = new ConcurrentHashMap<>();
    /** Signalling events that could not be applied yet, by callId + deviceId. */
    public final Map<String, List<SignalEvent>> pendingSignals = new ConcurrentHashMap<>();
    private String userId;
    private int projectId;

    public StringeeClient(Context context) {
        this.j = context;
    }

    public String getUserId() {
        return userId;
    }

    public int getProjectId() {
        return projectId;
    }

    public void connect(String token) {
        k = token;
        i = true;
        try {
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
            userId = payload.optString("userId");
            projectId = payload.optInt("projectId");
        } catch (JSONException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        new Thread(new ConnectionCallback(this)).start();
    }

    public void a(String key, SignalEvent event) {
        pendingSignals.computeIfAbsent(key, unused -> new CopyOnWriteArrayList<>()).add(event);
    }

    /** Opens the socket to the first known server address and authenticates on it. */
    public static void b(StringeeClient client, String response) {
        try {
            client.f = new ServerConnection(client, ServerAddresses.addresses.get(0));
            client.send(ServerEventType.AUTH, "accessToken", client.k);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The fallback when the token reply could not be read: the addresses already known, if any. */
    public static void a(StringeeClient client, String response) {
        if (!ServerAddresses.addresses.isEmpty()) {
            b(client, response);
        } else if (client.a_3 != null) {
            client.a_3.onConnectionError(client, new StringeeError(-1, response));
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
        f.send(params);
    }

    public void sendMessage(Message message, StatusListener listener) {
        message.b = UUID.randomUUID().toString();
        message.e = userId;
        message.B = userId;
        message.t = Message.MsgType.SEND;
        message.setState(Message.State.SENT);
        message.setCreatedAt(System.currentTimeMillis());
        MessageDatabase.getInstance(j).insertMessage(message);
        if (b != null) {
            b.onChangeEvent(new StringeeChange(StringeeChange.Type.INSERT, message));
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

    private void request(ServerEventType type, String convId, CallbackListener<?> listener) {
        int requestId = RequestState.nextRequestId();
        I.put(requestId, listener);
        send(type, "requestId", requestId, "convId", convId);
    }

    public void sendCustomMessage(String toUser, JSONObject message) {
        send(ServerEventType.CUSTOM_MESSAGE, "toUser", toUser, "message", message);
    }

    /** Remembers the token to drop from the push settings, then asks the server to forget it. */
    public void unregisterPushToken(String token, StatusListener listener) {
        PushPreferences preferences = PushPreferences.getInstance(j);
        try {
            String stored = preferences.getValue("push_unregister");
            JSONArray entries = stored == null ? new JSONArray() : new JSONArray(stored);
            entries.put(new JSONObject().put("user_name", j.getPackageName() + "." + projectId + "." + userId).put("token", token));
            preferences.editor.putString("push_unregister", entries.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int requestId = RequestState.nextRequestId();
        RequestState.listeners.put(requestId, listener);
        send(ServerEventType.PUSH_UNREGISTER, "requestId", requestId, "deviceToken", token, "packageName", j.getPackageName());
    }
}
