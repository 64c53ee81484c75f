package unnamed;

/**
 * One call signalling event (type "sdp" or "candidate") and its JSON data.
 */
public final class SignalEvent {
    public final String type;
    public final String data;

    public SignalEvent(String type, String data) {
        this.type = type;
        this.data = data;
    }
}
