/*
 * Wraps one PeerConnection per session and passes its events on to a Listener as IceCandidate,
 * stream and state values. start opens the connection and, for the caller, creates, sets and
 * reports the offer. setRemoteDescription applies the peer's description and answers an offer.
 * addIceCandidate and setMute need start to have run first. As each description is set, the
 * matching flag is written on the StringeeCall.
 */
package com.stringee.call;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

import unnamed.IceCandidate;
import unnamed.IceServer;
import unnamed.SessionDescription;

/**
 * The media session of one call: it drives the engine's peer connection and reports its local
 * descriptions, candidates, remote stream and connection state to its listener.
 */
public final class MediaSession {
    /**
     * One executor shared by every session; the tasks given to it run one at a time, in the order
     * they were submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface Listener {
        enum ConnectionState { CONNECTED, DISCONNECTED }

        void onLocalDescription(SessionDescription sessionDescription);

        void onAddStream(MediaStream mediaStream);

        void onIceCandidate(IceCandidate iceCandidate);

        void onConnectionChange(ConnectionState connectionState);
    }

    private final StringeeCall call;
    /**
     * Only the urls of each IceServer are kept for the PeerConnection.
     */
    private final List<String> iceServerUrls = new ArrayList<>();
    private final Listener listener;
    private PeerConnection peerConnection;

    public MediaSession(StringeeCall call, LinkedList<IceServer> iceServers, Listener listener) {
        this.call = call;
        this.listener = listener;
        for (IceServer iceServer : iceServers) {
            iceServerUrls.add(iceServer.urls);
        }
    }

    public void start(boolean caller) {
        // Video follows the call's own flag, so setVideoCall must come before this.
        start(caller, call.isVideoCall());
    }

    /** Opens a fresh peer connection; the caller also makes, sets and hands on the offer. */
    public void start(boolean caller, boolean video) {
        // Restarting closes the old connection first, so a session has only one open at a time.
        if (peerConnection != null) {
            peerConnection.close();
        }
        peerConnection = new PeerConnection(iceServerUrls, new PeerConnection.Observer() {
            @Override
            public void onIceCandidate(String sdpMid, int sdpMLineIndex, String candidate) {
                listener.onIceCandidate(new IceCandidate(sdpMid, sdpMLineIndex, candidate));
            }

            @Override
            public void onAddStream(MediaStream stream) {
                listener.onAddStream(stream);
            }

            @Override
            public void onConnectionChange(boolean connected) {
                listener.onConnectionChange(connected ? Listener.ConnectionState.CONNECTED
                        : Listener.ConnectionState.DISCONNECTED);
            }
        });
        if (caller) {
            String offer = peerConnection.createOffer(video);
            peerConnection.setLocalDescription(offer);
            call.localDescriptionSet = true;
            // The offer is reported with type 1; setRemoteDescription reports its answer with 3.
            listener.onLocalDescription(new SessionDescription(1, offer));
        }
    }

    /** Applies the remote description {type, sdp}; an offer is answered. */
    public void setRemoteDescription(StringeeCall call, JSONObject description) {
        peerConnection.setRemoteDescription(description.optString("sdp"));
        call.remoteDescriptionSet = true;
        if ("offer".equals(description.optString("type"))) {
            String answer = peerConnection.createAnswer();
            peerConnection.setLocalDescription(answer);
            call.localDescriptionSet = true;
            listener.onLocalDescription(new SessionDescription(3, answer));
        }
    }

    /** Adds the remote candidate {sdpMid, sdpMLineIndex, candidate}. */
    public void addIceCandidate(JSONObject candidate) {
        // A missing field gives "" or 0 through optString and optInt.
        peerConnection.addIceCandidate(candidate.optString("sdpMid"), candidate.optInt("sdpMLineIndex"),
                candidate.optString("candidate"));
    }

    public void setMute(boolean mute) {
        // Only sets audioEnabled on the connection; the call's isMute value is not changed here.
        peerConnection.audioEnabled = !mute;
    }
}
