package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;

import com.stringee.StringeeClient;
import com.stringee.call.StringeeCall2;
import com.stringee.video.StringeeVideoTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.VideoTrack;

@RunWith(RobolectricTestRunner.class)
public class CaptureRequestTaskTest extends ServerTest {
    private final List<String> messages = new CopyOnWriteArrayList<>();

    private StringeeClient listening(String userId) {
        StringeeClient client = connect(userId);
        client.connectionListener = listener(messages);
        return client;
    }

    @Test
    public void forwardsOtherMessages() throws Exception {
        listening("alice");
        StringeeClient bob = listening("bob");

        bob.sendCustomMessage("alice", new JSONObject().put("type", "note").put("text", "hi"));
        await(() -> !messages.isEmpty());

        assertEquals("bob {\"type\":\"note\",\"text\":\"hi\"}", messages.get(0));
    }

    @Test
    public void answersACaptureRequestWithASnapshot() throws Exception {
        StringeeClient alice = listening("alice");
        StringeeClient bob = listening("bob");
        StringeeCall2 call = new StringeeCall2(alice, "v1");
        call.videoEnabled = true;
        call.localVideoTrack = new StringeeVideoTrack(new VideoTrack(4, 4, Color.RED));
        alice.calls2.put("v1", call);

        bob.sendCustomMessage("alice", new JSONObject().put("type", "capture-request").put("call_id", "v9").put("requestId", "r0"));
        bob.sendCustomMessage("alice", new JSONObject().put("type", "capture-request").put("call_id", "v1").put("requestId", "r1"));
        await(() -> !messages.isEmpty());

        JSONObject response = new JSONObject(messages.get(0).substring("alice ".length()));
        assertEquals("capture-response r1 v1", response.getString("type") + " " + response.getString("requestId") + " " + response.getString("call_id"));
        assertFalse(response.getString("image").isEmpty());
        assertEquals(1, messages.size());
    }
}
