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
 * descriptions, candidates, remote stream and connection state to b.
 */
public final class f {
    public static final ExecutorService v = Executors.newSingleThreadExecutor();

    public interface b {
        enum a { CONNECTED, DISCONNECTED }

        void a(SessionDescription sessionDescription);

        void onAddStream(MediaStream mediaStream);

        void a(IceCandidate iceCandidate);

        void a(a connectionState);
    }

    private final StringeeCall call;
    private final List<String> iceServerUrls = new ArrayList<>();
    private final b events;
    private PeerConnection peerConnection;

    public f(StringeeCall call, LinkedList<IceServer> iceServers, b events) {
        this.call = call;
        this.events = events;
        for (IceServer iceServer : iceServers) {
            iceServerUrls.add(iceServer.urls);
        }
    }

    public void a(boolean caller) {
        a(caller, call.isVideoCall());
    }

    /** Opens a fresh peer connection; the caller also makes, sets and hands on the offer. */
    public void a(boolean caller, boolean video) {
        if (peerConnection != null) {
            peerConnection.close();
        }
        peerConnection = new PeerConnection(iceServerUrls, new PeerConnection.Observer() {
            @Override
            public void onIceCandidate(String sdpMid, int sdpMLineIndex, String candidate) {
                events.a(new IceCandidate(sdpMid, sdpMLineIndex, candidate));
            }

            @Override
            public void onAddStream(MediaStream stream) {
                events.onAddStream(stream);
            }

            @Override
            public void onConnectionChange(boolean connected) {
                events.a(connected ? b.a.CONNECTED : b.a.DISCONNECTED);
            }
        });
        if (caller) {
            String offer = peerConnection.createOffer(video);
            peerConnection.setLocalDescription(offer);
            call.G = true;
            events.a(new SessionDescription(1, offer));
        }
    }

    /** Applies the remote description {type, sdp}; an offer is answered. */
    public void a(StringeeCall call, JSONObject description) {
        peerConnection.setRemoteDescription(description.optString("sdp"));
        call.H = true;
        if ("offer".equals(description.optString("type"))) {
            String answer = peerConnection.createAnswer();
            peerConnection.setLocalDescription(answer);
            call.G = true;
            events.a(new SessionDescription(3, answer));
        }
    }

    /** Adds the remote candidate {sdpMid, sdpMLineIndex, candidate}. */
    public void a(JSONObject candidate) {
        peerConnection.addIceCandidate(candidate.optString("sdpMid"), candidate.optInt("sdpMLineIndex"),
                candidate.optString("candidate"));
    }

    public void setMute(boolean mute) {
        peerConnection.audioEnabled = !mute;
    }
}
