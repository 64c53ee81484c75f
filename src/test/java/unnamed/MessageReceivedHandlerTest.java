/*
 * Checks what the client does with incoming MESSAGE packets. A message relayed from bob by a
 * StubServer is stored for alice as received and delivered, and bob is stored as user and
 * participant along with the conversation. That message is then reported back. Packets fed
 * straight into MessageReceivedHandler show that alice's own messages are stored as sent and left
 * unreported, and that a blank display name keeps the stored one. text builds the minimal Message
 * that other tests also send.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.stringee.StringeeClient;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.Message;
import com.stringee.messaging.StringeeChange;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageReceivedHandlerTest extends ServerTest {

    /**
     * Sets only conversation and content; FileUploadTaskTest passes null content for its photos.
     */
    static Message text(String convId, String text) {
        Message message = new Message();
        message.conversationId = convId;
        message.content = text;
        return message;
    }

    @Test
    public void storesARelayedMessage() {
        server.createConversation("c1", "Team", "alice", "bob");
        StringeeClient alice = connect("alice");
        StringeeClient bob = connect("bob");
        List<StringeeChange> changes = new CopyOnWriteArrayList<>();
        alice.changeEventListener = changes::add;

        bob.sendMessage(text("c1", "hello"), record(new ArrayList<>()));
        // The first message from bob gives two changes: the message, then the conversation insert.
        await(() -> changes.size() == 2);

        Message received = (Message) changes.get(0).getObject();
        Message stored = MessageDatabase.getInstance(alice.context).getMessage("c1", received.id, "alice", false);
        // seq is 1 because the server numbers each conversation's messages from 1 in arrival
        // order.
        assertEquals("hello RECEIVE DELIVERED 1", stored.content + " " + stored.msgType + " " + stored.getState() + " " + stored.seq);
        MessageDatabase database = MessageDatabase.getInstance(alice.context);
        assertTrue(database.getUser("bob") != null && database.hasParticipant("c1", "bob") && database.hasParticipant("c1", "alice"));
        Conversation conversation = (Conversation) changes.get(1).getObject();
        assertEquals("INSERT Team " + database.getConversation("c1", "alice").localId, changes.get(1).getType() + " " + conversation.getName() + " " + conversation.localId);
        // Alice's client is expected to answer the received message with a MESSAGE_REPORT that
        // names its id.
        await(() -> received("MESSAGE_REPORT", received.id));

        bob.sendMessage(text("c1", "again"), record(new ArrayList<>()));
        // A second message takes seq 2 and updates the conversation already stored instead of
        // inserting it again.
        await(() -> changes.size() == 4);
        assertEquals(2, ((Message) changes.get(2).getObject()).seq);
        assertEquals(StringeeChange.Type.UPDATE, changes.get(3).getType());
    }

    @Test
    public void storesOwnMessagesAsSentAndKeepsNamesOnBlank() {
        server.createConversation("c1", "Team", "alice", "bob");
        StringeeClient alice = connect("alice");
        MessageDatabase database = MessageDatabase.getInstance(alice.context);

        receive(alice, "bob", "Bob", "m1");
        receive(alice, "bob", "", "m2");
        receive(alice, "alice", "Alice", "m3");
        // The wait expects one GET_CONVERSATION from the client per handled packet, so three such
        // lines mean all three packets were processed.
        await(() -> server.received().stream().filter(line -> line.startsWith("GET_CONVERSATION")).count() == 3);

        // m2's empty displayName must not overwrite the "Bob" stored from m1.
        assertEquals("Bob", database.getUser("bob").getName());
        Message own = database.getMessage("c1", "m3", "alice", false);
        assertEquals(Message.MsgType.SEND + " " + Message.State.SENT, own.msgType + " " + own.getState());
        // A message from alice herself is stored as SEND and SENT, and no report is sent for it.
        assertFalse(received("MESSAGE_REPORT", "m3"));
    }

    /**
     * Builds a MESSAGE packet for c1 with seq 1 and runs the handler on the calling thread.
     */
    private static void receive(StringeeClient client, String from, String displayName, String msgId) {
        new MessageReceivedHandler(new RequestParams(ServerEventType.MESSAGE, "{\"from\":\"" + from + "\",\"displayName\":\""
                + displayName + "\",\"avatarUrl\":\"\",\"convId\":\"c1\",\"msgId\":\"" + msgId
                + "\",\"type\":1,\"body\":{\"seq\":1,\"message\":{\"content\":\"hi\"}}}"), client).run();
    }
}
