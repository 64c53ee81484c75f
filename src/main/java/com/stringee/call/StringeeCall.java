package com.stringee.call;

import com.stringee.StringeeClient;
import com.stringee.listener.StatusListener;

import org.webrtc.MediaStream;

import unnamed.RequestState;
import unnamed.ServerEventType;

/**
 * One call from this client. t peer to peer, g app to phone, n the answering device is fixed, p
 * ended, F ready for the remote SDP, G and H the local and remote descriptions are set; s the
 * signalling state, a_3 the callId, q the custom data, o the remote deviceId, f_2 the status code,
 * E the media session, A the remote stream, u the listener.
 */
public class StringeeCall {
    public enum SignalingState { CALLING }

    public enum MediaState { CONNECTED, DISCONNECTED }

    public interface StringeeCallListener {
        void onSignalingStateChange(StringeeCall call, SignalingState state, String reason, int sipCode, String sipReason);

        void onError(StringeeCall call, int code, String description);

        void onRemoteStream(StringeeCall call);

        void onMediaStateChange(StringeeCall call, MediaState state);
    }

    public boolean t, g, n, p, F, G, H;
    public SignalingState s;
    public String a_3;
    public String q;
    public String o;
    public int f_2;
    public f E;
    public MediaStream A;
    public StringeeCallListener u;
    private final StringeeClient client;
    private final String from;
    private final String to;
    private boolean phoneToApp;
    private boolean videoCall;
    private boolean mute;

    public StringeeCall(StringeeClient client, String from, String to) {
        this.client = client;
        this.from = from;
        this.to = to;
    }

    public int getCallStatus() {
        return f_2;
    }

    public boolean isAppToPhoneCall() {
        return g;
    }

    public boolean isPhoneToAppCall() {
        return phoneToApp;
    }

    public boolean isVideoCall() {
        return videoCall;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public boolean isMute() {
        return mute;
    }

    /** The server is trying the call. */
    public void d() {
        f_2 = 100;
    }

    public void makeCall(StatusListener listener) {
        int requestId = RequestState.nextRequestId();
        client.A.put(requestId, this);
        RequestState.statusListeners.put(requestId, listener);
        client.send(ServerEventType.CALL_START, "requestId", requestId, "from", from, "to", to,
                "video", videoCall, "customData", q);
    }
}
