package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.stringee.StringeeClient;
import com.stringee.call.StringeeCall;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends ServerTest {
    private final List<String> events = new CopyOnWriteArrayList<>();

    public CallTest() {
        super("842800000000");
    }

    private StringeeCall call(StringeeClient client, String from, String to, int status) {
        StringeeCall call = new StringeeCall(client, from, to);
        call.callStatus = status;
        call.listener = new StringeeCall.StringeeCallListener() {
            @Override
            public void onSignalingStateChange(StringeeCall call, StringeeCall.SignalingState state, String reason, int sipCode, String sipReason) {
                events.add(state + " " + sipCode);
            }

            @Override
            public void onError(StringeeCall call, int code, String description) {
                events.add("call error " + code + " " + description);
            }

            @Override
            public void onRemoteStream(StringeeCall call) {
                events.add("remote stream");
            }

            @Override
            public void onMediaStateChange(StringeeCall call, StringeeCall.MediaState state) {
                events.add(state.name());
            }
        };
        call.makeCall(record(events));
        return call;
    }

    @Test
    public void callsAPhoneNumber() {
        StringeeClient alice = connect("alice");

        StringeeCall call = call(alice, "842800000000", "84900000001", 0);
        await(() -> events.contains("CONNECTED") && alice.pendingSignals.containsKey(call.callId + "gateway"));

        assertEquals("[success, remote stream, CONNECTED]", events.toString());
        assertSame(call, alice.calls.get(call.callId));
        assertTrue(received("CALL_SDP_CANDIDATE", "offer", "m=audio") && received("CALL_SDP_CANDIDATE", "typ host"));
    }

    @Test
    public void reportsRefusedAndCancelledCalls() {
        StringeeClient alice = connect("alice");

        call(alice, "840000000000", "84900000001", 0);
        await(() -> events.size() == 2);
        assertEquals("[error 4 From number not found., call error 4 From number not found.]", events.toString());

        call(alice, "842800000000", "84900000001", 487);
        await(() -> received("CALL_STOP"));
        assertTrue(alice.calls.isEmpty());
    }

    @Test
    public void takesAStunServerWithoutCredentials() {
        StringeeClient alice = connect("alice");
        StringeeCall call = new StringeeCall(alice, "alice", "bob");
        alice.pendingCalls.put(-1, call);

        String reply = "{\"r\":0,\"requestId\":-1,\"callId\":\"c9\",\"toType\":\"internal\",\"peerToPeerCall\":true,"
                + "\"iceServers\":[{\"urls\":\"stun:127.0.0.1:3478\"}]}";
        new CallResponseHandler(new RequestParams(ServerEventType.CALL_START, reply), alice).run();

        assertSame(call, alice.calls.get("c9"));
    }

    @Test
    public void appliesSignallingByCallState() throws Exception {
        StringeeClient alice = connect("alice");
        StringeeCall call = call(alice, "alice", "bob", 0);
        await(() -> events.contains("CALLING 100"));

        signal(alice, call.callId, "d1", "candidate", new JSONObject().put("sdpMid", "audio"));
        assertTrue(alice.pendingSignals.containsKey(call.callId + "d1"));

        call.callStatus = 1000;
        signal(alice, call.callId, "d2", "candidate", new JSONObject().put("sdpMid", "audio"));
        assertFalse(alice.pendingSignals.containsKey(call.callId + "d2"));

        String offer = "v=0\r\na=group:BUNDLE audio video\r\nm=audio 9 RTP 0\r\nm=video 9 RTP 96\r\n";
        signal(alice, call.callId, "d1", "sdp", new JSONObject().put("type", "offer").put("sdp", offer));
        assertTrue(call.isVideoCall());
        await(() -> received("answer", "m=video"));
    }

    private static void signal(StringeeClient client, String callId, String deviceId, String type, JSONObject data) throws Exception {
        JSONObject packet = new JSONObject().put("callId", callId).put("deviceId", deviceId).put("type", type).put("data", data);
        new CallSignalHandler(new RequestParams(ServerEventType.CALL_SDP_CANDIDATE, packet.toString()), client).run();
    }
}
