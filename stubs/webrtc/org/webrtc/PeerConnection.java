/*
 * Stand-in for the media engine's peer connection, a device this project does not hold. It writes
 * an offer SDP (an audio m-line, a video m-line when asked, one a=group:BUNDLE line) and an answer
 * that mirrors the remote offer; once both descriptions are set it reports one host candidate per
 * m-line, the remote stream and "connected". No media flows.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PeerConnection {
    public interface Observer {
        void onIceCandidate(String sdpMid, int sdpMLineIndex, String candidate);

        void onAddStream(MediaStream stream);

        void onConnectionChange(boolean connected);
    }

    public final List<String> iceServerUrls;
    public final List<String> remoteCandidates = new ArrayList<>();
    public boolean audioEnabled = true;
    private final Observer observer;
    private String localDescription;
    private String remoteDescription;

    public PeerConnection(List<String> iceServerUrls, Observer observer) {
        this.iceServerUrls = iceServerUrls;
        this.observer = observer;
    }

    public String createOffer(boolean video) {
        return sdp(video ? Arrays.asList("audio", "video") : Arrays.asList("audio"));
    }

    public String createAnswer() {
        return sdp(mids(remoteDescription));
    }

    public void setLocalDescription(String sdp) {
        localDescription = sdp;
        connectWhenReady();
    }

    public void setRemoteDescription(String sdp) {
        remoteDescription = sdp;
        connectWhenReady();
    }

    /**
     * Only records the candidate, while the real engine hands it to ICE; nothing in this stub's
     * connection outcome depends on it.
     */
    public void addIceCandidate(String sdpMid, int sdpMLineIndex, String candidate) {
        remoteCandidates.add(sdpMid + " " + sdpMLineIndex + " " + candidate);
    }

    public void close() {
        observer.onConnectionChange(false);
    }

    /**
     * Candidates and "connected" come only once both descriptions are set, unlike the real engine,
     * which starts gathering after setLocalDescription alone; connecting here never fails.
     */
    private void connectWhenReady() {
        if (localDescription == null || remoteDescription == null) {
            return;
        }
        List<String> mids = mids(localDescription);
        for (int i = 0; i < mids.size(); i++) {
            observer.onIceCandidate(mids.get(i), i, "candidate:1 1 udp 2122260223 127.0.0.1 " + (9000 + i) + " typ host");
        }
        observer.onAddStream(new MediaStream("remote"));
        observer.onConnectionChange(true);
    }

    private static String sdp(List<String> mids) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE "
                + String.join(" ", mids) + "\r\n");
        for (String mid : mids) {
            sdp.append("m=").append(mid).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(mid).append("\r\n");
        }
        return sdp.toString();
    }

    private static List<String> mids(String sdp) {
        List<String> mids = new ArrayList<>();
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                mids.add(line.substring(2, line.indexOf(' ')));
            }
        }
        return mids;
    }
}
