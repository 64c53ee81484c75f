/*
 * Sends photo messages through StringeeClient.sendMessage to a StubServer and checks both
 * outcomes. With a valid token, the file is uploaded, its URL is stored on the message, and the
 * URL is then relayed in a MESSAGE line. With an expired token, the upload gets 401 and the
 * message is removed locally. Both tests share events, which photo fills through the listener from
 * record and then waits on.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.stringee.StringeeClient;
import com.stringee.messaging.Message;
import com.stringee.messaging.StringeeChange;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTaskTest extends ServerTest {
    /**
     * A CopyOnWriteArrayList, so await can scan it while listener callbacks add to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Writes bytes to a temporary .jpg used as both file and thumbnail, then sends a photo message
     * to conversation c1. It returns once a success or error event arrives; progress events alone
     * don't end the wait.
     */
    private Message photo(StringeeClient client, byte[] bytes) throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), bytes);
        Message message = MessageReceivedHandlerTest.text("c1", null);
        message.type = Message.Type.PHOTO;
        message.setFilePath(file.getPath());
        message.setThumbnail(file.getPath());
        client.sendMessage(message, record(events));
        await(() -> events.contains("success") || events.stream().anyMatch(event -> event.startsWith("error")));
        return message;
    }

    @Test
    public void uploadsThenSends() throws Exception {
        server.createConversation("c1", "Team", "alice");
        StringeeClient alice = connect("alice");
        byte[] bytes = new byte[50_000];
        new Random(1).nextBytes(bytes);

        Message message = photo(alice, bytes);

        // Each progress event reads "progress N", and substring(9) drops the nine-character prefix
        // "progress ", so "progress 100" gives 100. The highest value seen must be 100.
        assertEquals(100, events.stream().filter(event -> event.startsWith("progress "))
                .mapToInt(event -> Integer.parseInt(event.substring(9))).max().getAsInt());
        String url = MessageDatabase.getInstance(alice.context).getMessage("c1", message.localId, "alice", true).getFileUrl();
        assertTrue(url.startsWith(server.baseUrl()));
        assertArrayEquals(bytes, new URL(url).openStream().readAllBytes());
        // The client's JSON line is expected to carry the URL with each / written as \/, so the
        // URL is searched for in that form.
        await(() -> received("MESSAGE\t", url.replace("/", "\\/")));
    }

    @Test
    public void deletesTheMessageWhenTheUploadIsRefused() throws Exception {
        StringeeClient alice = connect("alice");
        List<StringeeChange> changes = new CopyOnWriteArrayList<>();
        alice.changeEventListener = changes::add;
        // A token that expired ten seconds ago, set after the socket session is already
        // authenticated, so only the later upload request is refused.
        alice.accessToken = server.token("alice", -10);

        Message message = photo(alice, new byte[100]);

        // The last event must carry code 2 and the HTTP status. After that, the message must be
        // gone from the database, and the last change must be a DELETE.
        assertEquals("error 2 Error occurred! Http Status Code: 401", events.get(events.size() - 1));
        assertNull(MessageDatabase.getInstance(alice.context).getMessage("c1", message.localId, "alice", true));
        assertEquals(StringeeChange.Type.DELETE, changes.get(changes.size() - 1).getType());
    }
}
