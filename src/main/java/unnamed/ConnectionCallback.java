/*
 * Runs on the thread that connect starts. It makes a blocking GET for the server addresses with
 * the access token in an auth header. It then parses the reply as JSON and runs TokenResponseTask
 * on the same thread. response keeps the raw reply text.
 */
package unnamed;

import com.stringee.StringeeClient;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the platform for its socket server addresses with the client's access token and hands the
 * reply to TokenResponseTask.
 */
public final class ConnectionCallback implements Runnable {
    public final StringeeClient client;
    public String response;

    public ConnectionCallback(StringeeClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        HttpGet request = new HttpGet(ServerConfig.getInstance().baseUrl + "/v1/server/addrs");
        request.addHeader("X-STRINGEE-AUTH", client.accessToken);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            response = EntityUtils.toString(httpClient.execute(request).getEntity());
        } catch (IOException e) {
            // On an IOException, response holds the exception's text, which then fails to parse as
            // JSON.
            response = e.toString();
        } finally {
            // Runs whether or not the request succeeded, so the connection is always released.
            httpClient.getConnectionManager().shutdown();
        }
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            // Text that cannot be parsed becomes an empty object, so TokenResponseTask always
            // receives one; the raw text is still in response.
            json = new JSONObject();
        }
        new TokenResponseTask(this, json).run();
    }
}
