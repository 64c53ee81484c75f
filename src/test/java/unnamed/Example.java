package unnamed;

import android.content.Context;
import android.graphics.Color;

import com.melritix.thitruongsi.ReactNativeFlipper;
import com.stringee.StringeeClient;
import com.stringee.call.StringeeCall;
import com.stringee.call.StringeeCall2;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;
import com.stringee.listener.StringeeConnectionListener;
import com.stringee.messaging.Message;
import com.stringee.messaging.listeners.CallbackListener;
import com.stringee.video.StringeeVideoTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.VideoTrack;

import stub.StubServer;

/**
 * The library in use, as an app uses it: mvn -B test -Dtest=Example. Each step prints one line of
 * what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final List<String> replies = new CopyOnWriteArrayList<>();
    private int printed;

    @Test
    public void run() throws Exception {
        // The platform's server, here its stand-in; the app sets its address before it connects.
        StubServer server = new StubServer("842800000000");
        server.createConversation("c1", "Team", "alice", "bob");
        server.registerPushToken("alice", "device-token");
        ServerConfig.getInstance().baseUrl = server.baseUrl();
        Context context = RuntimeEnvironment.getApplication();
        ReactNativeFlipper.initializeFlipper(context, null);

        // Each user connects a StringeeClient with an access token from the server. Connecting
        // runs in the background: here we wait until the server has both users online.
        StringeeClient alice = new StringeeClient(context);
        alice.connect(server.token("alice", 3600));
        StringeeClient bob = new StringeeClient(context);
        bob.connect(server.token("bob", 3600));
        ServerTest.await(() -> server.received().stream().filter(line -> line.startsWith("AUTH")).count() == 2);
        alice.changeEventListener = change -> {
            if (change.getObject() instanceof Message && ((Message) change.getObject()).msgType == Message.MsgType.RECEIVE) {
                replies.add("alice received \"" + ((Message) change.getObject()).content + "\" from " + ((Message) change.getObject()).senderId);
            }
        };
        bob.connectionListener = new StringeeConnectionListener() {
            @Override
            public void onRequestNewToken(StringeeClient client) {
            }

            @Override
            public void onConnectionError(StringeeClient client, StringeeError error) {
            }

            @Override
            public void onCustomMessage(String fromUserId, JSONObject message) {
                replies.add("bob got a " + message.optString("type") + " from " + fromUserId + " with a "
                        + message.optString("image").length() + "-character image");
            }
        };

        Message text = new Message();
        text.conversationId = "c1";
        text.content = "hello";
        bob.sendMessage(text, status(null));
        print();

        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), new byte[2048]);
        Message photo = new Message();
        photo.conversationId = "c1";
        photo.type = Message.Type.PHOTO;
        photo.setFilePath(file.getPath());
        alice.sendMessage(photo, status(() -> "alice's photo was uploaded to " + photo.getFileUrl()));
        print();

        alice.getMessages("c1", new CallbackListener<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                StringBuilder line = new StringBuilder("alice's messages in c1:");
                for (Message message : messages) {
                    line.append(" [").append(message.seq).append(' ').append(message.type).append(' ').append(message.senderId).append(' ').append(message.getState()).append(']');
                }
                replies.add(line.toString());
            }
        });
        print();

        StringeeCall call = new StringeeCall(alice, "842800000000", "84900000001");
        call.listener = new StringeeCall.StringeeCallListener() {
            @Override
            public void onSignalingStateChange(StringeeCall call, StringeeCall.SignalingState state, String reason, int sipCode, String sipReason) {
            }

            @Override
            public void onError(StringeeCall call, int code, String description) {
                replies.add("call error " + code + " " + description);
            }

            @Override
            public void onRemoteStream(StringeeCall call) {
            }

            @Override
            public void onMediaStateChange(StringeeCall call, StringeeCall.MediaState state) {
                replies.add("alice's call to 84900000001: media " + state);
            }
        };
        call.makeCall(status(null));
        print();

        StringeeCall2 videoCall = new StringeeCall2(alice, "v1");
        videoCall.videoEnabled = true;
        videoCall.localVideoTrack = new StringeeVideoTrack(new VideoTrack(4, 4, Color.BLUE));
        alice.calls2.put("v1", videoCall);
        bob.sendCustomMessage("alice", new JSONObject().put("type", "capture-request").put("call_id", "v1").put("requestId", "r1"));
        print();

        alice.unregisterPushToken("device-token", status(() -> "alice's push token is unregistered"));
        print();
        server.stop();
    }

    /** Reports success with the line that what gives, or quietly when what is null; errors always. */
    private StatusListener status(Supplier<String> what) {
        return new StatusListener() {
            @Override
            public void onSuccess() {
                if (what != null) {
                    replies.add(what.get());
                }
            }

            @Override
            public void onError(StringeeError error) {
                replies.add("error " + error.getCode() + " " + error.getMessage());
            }
        };
    }

    private void print() {
        ServerTest.await(() -> replies.size() > printed);
        System.out.println(replies.get(printed++));
    }
}
