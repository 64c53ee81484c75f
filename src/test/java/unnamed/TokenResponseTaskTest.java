/*
 * Checks connecting with tokens from a StubServer. A valid token gives a connection and the user
 * id. An expired token asks for a new token and reports code 2. A token signed with another
 * server's key reports code 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.stringee.StringeeClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TokenResponseTaskTest extends ServerTest {
    @Test
    public void connectsWithAGoodToken() {
        StringeeClient alice = connect("alice");

        assertNotNull(alice.connection);
        assertEquals("alice", alice.getUserId());
    }

    @Test
    public void reportsTokenErrors() throws Exception {
        assertEquals("onRequestNewToken, 2 Access token is expired or invalid.", connectionEvents(server.token("alice", -10)));
        // A second StubServer draws its own random key, so its token fails this server's signature
        // check.
        assertEquals("1 Access token is invalid", connectionEvents(new StubServer().token("alice", 3600)));
    }

    private String connectionEvents(String token) {
        List<String> events = new CopyOnWriteArrayList<>();
        ServerConfig.getInstance().baseUrl = server.baseUrl();
        StringeeClient client = new StringeeClient(RuntimeEnvironment.getApplication());
        client.connectionListener = listener(events);
        client.connect(token);
        // Waits until the latest event is a "CODE MESSAGE" error; onRequestNewToken may come
        // first, and its "on" prefix keeps the wait going.
        await(() -> events.size() > 0 && !events.get(events.size() - 1).startsWith("on"));
        return String.join(", ", events);
    }
}
