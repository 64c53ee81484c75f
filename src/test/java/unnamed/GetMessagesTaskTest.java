/*
 * Checks how messages are loaded. Through StringeeClient.getMessages, they come from a StubServer
 * and are stored once in MessageDatabase. Through a GetMessagesTask run directly, each message's
 * state is derived from the participants' stored numbers. fetch turns the callback into a value by
 * waiting for the first result, and states flattens a message list into one string for the
 * assertions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;

import com.stringee.StringeeClient;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.Message;
import com.stringee.messaging.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetMessagesTaskTest extends ServerTest {

    /**
     * Returns the message list on success, or the "error CODE MESSAGE" string built by result;
     * only the first callback is read.
     */
    private static Object fetch(StringeeClient client, String convId) {
        List<Object> results = new CopyOnWriteArrayList<>();
        client.getMessages(convId, result(results));
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    private static String states(Object messages) {
        StringBuilder states = new StringBuilder();
        // Callers pass only successful results, so the cast holds here. Each message adds "content
        // STATE", plus "deleted" when flagged, and trim drops the last space.
        for (Message message : (List<Message>) messages) {
            states.append(message.content).append(' ').append(message.getState()).append(message.deleted ? " deleted " : " ");
        }
        return states.toString().trim();
    }

    @Test
    public void loadsAndStoresTheConversationsMessages() {
        server.createConversation("c1", "Team", "alice", "bob");
        StringeeClient alice = connect("alice");
        alice.sendMessage(MessageReceivedHandlerTest.text("c1", "one"), record(new ArrayList<>()));
        await(() -> received("MESSAGE\t"));
        StringeeClient bob = connect("bob");
        List<Object> changes = new CopyOnWriteArrayList<>();
        // The listener is attached only after alice's own message, so the changes counted below
        // come from bob's two messages alone.
        alice.changeEventListener = changes::add;
        bob.sendMessage(MessageReceivedHandlerTest.text("c1", "two"), record(new ArrayList<>()));
        bob.sendMessage(MessageReceivedHandlerTest.text("c1", "three"), record(new ArrayList<>()));
        // Each message from bob gives alice two changes, the message and its conversation (as
        // MessageReceivedHandlerTest shows), hence 4.
        await(() -> changes.size() == 4);

        // The server numbers c1's messages 1 to 3 in send order; alice's own is expected READ and
        // bob's two DELIVERED.
        assertEquals("one READ two DELIVERED three DELIVERED", states(fetch(alice, "c1")));
        MessageDatabase database = MessageDatabase.getInstance(alice.context);
        String where = "conversation_id = 'c1' AND user_id = 'alice'";
        assertEquals(3, DatabaseUtils.queryNumEntries(database.db, "messages", where));
        // A second fetch of the same messages must not add rows, so the count stays 3.
        fetch(alice, "c1");
        assertEquals(3, DatabaseUtils.queryNumEntries(database.db, "messages", where));

        server.createConversation("c2", "Empty", "alice");
        // c2 exists on the server but has no messages, which the client reports as -3; c3 is
        // unknown, so the server answers r 1.
        assertEquals("error -3 No message found.", fetch(alice, "c2"));
        assertEquals("error 1 Conversation not found.", fetch(alice, "c3"));
    }

    @Test
    public void derivesStatesFromTheParticipantsSeqs() {
        StringeeClient alice = connect("alice");
        MessageDatabase database = MessageDatabase.getInstance(alice.context);
        database.insertConversation(new Conversation("c1", "Team", "alice"));
        // The expected states fit the third number as the last seq delivered and the fourth as the
        // last seq read. Alice's 3 is within bob's 3, so READ; her 4 is within 5, so DELIVERED;
        // her 6 is beyond, so SENT. Bob's messages are judged against alice's 5 and 4 the same
        // way.
        database.insertParticipant("c1", "bob", 5, 3, User.Role.MEMBER);
        database.insertParticipant("c1", "alice", 5, 4, User.Role.MEMBER);
        List<Object> results = new ArrayList<>();
        // Registered under -1, the requestId carried by the hand-written reply below, so the task
        // finds this callback.
        alice.callbackListeners.put(-1, result(results));

        // Runs the task on the calling thread with a hand-written reply, bypassing the server.
        // bob5 gets "deletedStatus":1 inserted ahead of its other keys, which is why it is
        // expected as deleted.
        new GetMessagesTask(new RequestParams(ServerEventType.GET_MESSAGES, "{\"r\":0,\"requestId\":-1,\"msgs\":["
                + message("alice", 3) + "," + message("alice", 4) + "," + message("alice", 6) + ","
                + message("bob", 4) + "," + message("bob", 5).replaceFirst("\\{", "{\"deletedStatus\":1,") + "]}"), alice).run();

        assertEquals("alice3 READ bob4 READ alice4 DELIVERED bob5 DELIVERED deleted alice6 SENT", states(results.get(0)));
    }

    private static String message(String from, int seq) {
        // created is built by string concatenation, not addition: seq 3 from "alice" (length 5)
        // gives 35. The values are 35, 45, 65 for alice3, alice4, alice6 and 43, 53 for bob4,
        // bob5, and the expected order above follows these values.
        return "{\"convId\":\"c1\",\"id\":\"" + from + seq + "\",\"created\":" + seq + from.length()
                + ",\"user\":\"" + from + "\",\"seq\":" + seq + ",\"type\":1,\"content\":{\"content\":\"" + from + seq + "\"}}";
    }
}
