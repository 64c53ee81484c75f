package unnamed;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One packet of the socket protocol: its service type and its JSON fields. A received packet
 * keeps its raw text until parse() copies the fields in.
 */
public class RequestParams extends JSONObject {
    public final ServerEventType type;
    public final String raw;
    public JSONObject body;

    public RequestParams(ServerEventType type) {
        this(type, null);
    }

    public RequestParams(ServerEventType type, String raw) {
        this.type = type;
        this.raw = raw;
    }

    public void parse() {
        try {
            JSONObject source = new JSONObject(raw);
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(key, source.get(key));
            }
            body = source.optJSONObject("body");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getString(String name, String fallback) {
        return optString(name, fallback);
    }

    public Object getObject(String name) {
        return opt(name);
    }

    public int getInteger(String name) {
        return optInt(name);
    }
}
