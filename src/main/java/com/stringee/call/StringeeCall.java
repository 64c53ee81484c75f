/*
 * Holds one call's state and starts it. makeCall stores the call and the listener under one
 * request id, then sends CALL_START. The public flags and the media session, remote stream and
 * listener are set from outside; MediaSession, for example, writes localDescriptionSet and
 * remoteDescriptionSet.
 */
package com.stringee.call;

import com.stringee.StringeeClient;
import com.stringee.listener.StatusListener;

import org.webrtc.MediaStream;

import unnamed.RequestState;
import unnamed.ServerEventType;

/**
 * One call from this client.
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

    /**
     * These flags start false and are public so other classes can set them.
     */
    public boolean peerToPeer, appToPhone, answeringDeviceFixed, ended, readyForRemoteSdp;
    public boolean localDescriptionSet, remoteDescriptionSet;
    public SignalingState signalingState;
    public String callId;
    public String customData;
    /** The remote deviceId. */
    public String deviceId;
    /**
     * Stays 0 until setTrying sets it to 100.
     */
    public int callStatus;
    public MediaSession mediaSession;
    public MediaStream remoteStream;
    public StringeeCallListener listener;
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
        return callStatus;
    }

    public boolean isAppToPhoneCall() {
        return appToPhone;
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
    public void setTrying() {
        callStatus = 100;
    }

    /**
     * The call and its listener share one requestId, so a single reply can resolve both. video is
     * read when the packet is built, so setVideoCall must come first; customData may be null.
     */
    public void makeCall(StatusListener listener) {
        int requestId = RequestState.nextRequestId();
        client.pendingCalls.put(requestId, this);
        RequestState.statusListeners.put(requestId, listener);
        client.send(ServerEventType.CALL_START, "requestId", requestId, "from", from, "to", to,
                "video", videoCall, "customData", customData);
    }
}
