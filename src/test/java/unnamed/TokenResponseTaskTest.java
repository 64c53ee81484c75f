package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StringeeConnectionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TokenResponseTaskTest {
    private final StubServer server = new StubServer();

    public TokenResponseTaskTest() throws Exception {
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void connectsWithAGoodToken() {
        StringeeClient alice = Clients.connect(server, "alice");

        assertNotNull(alice.f);
        assertEquals("alice", alice.getUserId());
    }

    @Test
    public void reportsTokenErrors() throws Exception {
        assertEquals("onRequestNewToken, 2 Access token is expired or invalid.", connectionEvents(server.token("alice", -10)));
        assertEquals("1 Access token is invalid", connectionEvents(new StubServer().token("alice", 3600)));
    }

    private String connectionEvents(String token) {
        List<String> events = new CopyOnWriteArrayList<>();
        ServerConfig.getInstance().baseUrl = server.baseUrl();
        StringeeClient client = new StringeeClient(RuntimeEnvironment.getApplication());
        client.a_3 = new StringeeConnectionListener() {
            @Override
            public void onRequestNewToken(StringeeClient client) {
                events.add("onRequestNewToken");
            }

            @Override
            public void onConnectionError(StringeeClient client, StringeeError error) {
                events.add(error.getCode() + " " + error.getMessage());
            }

            @Override
            public void onCustomMessage(String fromUserId, JSONObject message) {
            }
        };
        client.connect(token);
        Clients.await(() -> events.size() > 0 && !events.get(events.size() - 1).startsWith("on"));
        return String.join(", ", events);
    }
}
