package unnamed;

import android.content.Context;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processes the server reply to a push-token unregister request. On success it prunes the stored
 * token list, then it reports to the listener registered under requestId.
 */
public final class PushUnregisterTask implements Runnable {
    public final RequestParams params;
    public final StringeeClient client;

    public PushUnregisterTask(RequestParams params, StringeeClient stringeeClient) {
        this.params = params;
        this.client = stringeeClient;
    }

    @Override
    public final void run() {
        this.params.parse();
        try {
            String message = "";
            boolean rs;

            int r = this.params.getInt("r");
            int requestId = this.params.getInt("requestId");
            // r is the server result code: 0 is success, and 1 and 2 are known failures. Any other
            // code fails with an empty message.
            if (r == 0) {
                rs = true;
                message = "Push token is unregistered successfully.";
                Context context = this.client.context;
                PushPreferences preferences = PushPreferences.getInstance(context);
                String pushToken = preferences.getValue("push_unregister");
                if (pushToken != null) {
                    try {
                        // If the stored value is not valid JSON, preferences are left unchanged
                        // and the result is still reported below.
                        JSONArray oldTokenObjects = new JSONArray(pushToken);
                        JSONArray newTokenObjects = new JSONArray();
                        // Entries are keyed as package.projectId.userId, for example
                        // com.example.42.alice, so only the current user's entries are dropped.
                        String currentUserKey = context.getPackageName() + "." + this.client.getProjectId() + "." + this.client.getUserId();
                        // Walking backwards stores the kept entries in reverse order relative to
                        // the saved array.
                        for (int i = oldTokenObjects.length() - 1; i >= 0; --i) {
                            JSONObject object = oldTokenObjects.getJSONObject(i);
                            String user = object.getString("user_name");
                            if (user != null) {
                                if (user.equals(currentUserKey)) continue;
                            }

                            newTokenObjects.put(object);
                        }

                        // An empty list removes the key instead of storing "[]", so the null check
                        // above skips parsing next time.
                        if (newTokenObjects.length() > 0) {
                            String value = newTokenObjects.toString();
                            preferences.editor.putString("push_unregister", value);
                            preferences.editor.commit();
                        } else {
                            preferences.editor.remove("push_unregister");
                            preferences.editor.commit();
                        }
                    } catch (JSONException e) {
                    }
                }
            } else if (r == 1) {
                rs = false;
                message = "Fail to unregister push token. Package name is not configured.";
            } else if (r == 2) {
                rs = false;
                message = "Fail to unregister push token. Device token does not exist.";
            } else {
                rs = false;
            }

            int projectId = this.params.getInt("projectId");
            String userId = this.params.getString("userId");
            // The result is delivered only when the reply matches the client's current project and
            // user. Replies for any other pair are dropped silently.
            if (projectId == this.client.getProjectId() && userId.equals(this.client.getUserId())) {
                StatusListener listener = RequestState.listeners.get(requestId);
                if (listener != null) {
                    if (rs) {
                        listener.onSuccess();
                        return;
                    }

                    listener.onError(new StringeeError(r, message));
                    return;
                }
            }

            return;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
