/*
 * Immutable. MediaSession builds one from each candidate its PeerConnection reports, with the same
 * mid, line index and text.
 */
package unnamed;

/**
 * One ICE candidate of a call's media session.
 */
public final class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String candidate;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String candidate) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.candidate = candidate;
    }
}
