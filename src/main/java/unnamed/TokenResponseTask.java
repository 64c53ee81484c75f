package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.SocketAddress;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StringeeConnectionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies the access-token response. On success it replaces the mobile server address list and
 * hands off to StringeeClient.connectToServer. On failure it maps the code to a message and
 * notifies the connection listener.
 */
public final class TokenResponseTask implements Runnable {
    public final ConnectionCallback callback;
    public final JSONObject response;

    public TokenResponseTask(ConnectionCallback connectionCallback, JSONObject response) {
        this.callback = connectionCallback;
        this.response = response;
    }

    @Override
    public final void run() {
        if (!this.callback.client.connectCalled) {
            return;
        }
        try {
            int r = this.response.getInt("r");
            if (r == 0) {
                JSONArray addrs = this.response.getJSONObject("data").getJSONObject("stringeeServerAddrs").getJSONArray("mobile");
                // An empty address list keeps the previous addresses and does not call
                // StringeeClient.connectToServer.
                if (addrs.length() > 0) {
                    if (!ServerAddresses.addresses.isEmpty())
                        ServerAddresses.addresses.clear();
                    for (int i = 0;i < addrs.length();i++) {
                        JSONObject addr = addrs.getJSONObject(i);
                        String ip = addr.getString("ip");
                        int port = addr.getInt("port");
                        SocketAddress socketAddress = new SocketAddress(ip, port);
                        ServerAddresses.addresses.add(socketAddress);
                    }
                    StringeeClient.connectToServer(callback.client, callback.response);
                }
            } else {
                // Codes 1, 2, 4 and 5 replace the server message with a fixed text. Other codes
                // keep the server's message, or an empty string.
                String msg = this.response.optString("message", "");
                if (r == 1)
                    msg = "Access token is invalid";
                if (r == 4 || r == 5)
                    msg = "Key SID not found or access token invalid";
                // Code 2 first asks the listener for a new token and then still reports the
                // connection error below.
                if (r == 2) {
                    msg = "Access token is expired or invalid.";
                    StringeeConnectionListener listener = callback.client.connectionListener;
                    if (listener != null)
                        listener.onRequestNewToken(this.callback.client);
                }
                StringeeConnectionListener listener = callback.client.connectionListener;
                if (listener != null)
                    listener.onConnectionError(callback.client,
                            new StringeeError(r, msg));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any missing or mistyped field sets client.tokenReplyUnreadable and falls through to
            // StringeeClient.connectWithKnownAddresses with the original response.
            this.callback.client.tokenReplyUnreadable = true;
            StringeeClient.connectWithKnownAddresses(this.callback.client, this.callback.response);
        }
    }

}
