package unnamed;

/**
 * An SDP and its type: 1 offer, 2 pranswer, 3 answer.
 */
public final class SessionDescription {
    public final int type;
    public final String sdp;

    public SessionDescription(int type, String sdp) {
        this.type = type;
        this.sdp = sdp;
    }
}
