package unnamed;

/**
 * The services of the platform's socket protocol; each packet's line starts with the name.
 */
public enum ServerEventType {
    AUTH, CALL_START, CALL_STOP, CALL_SDP_CANDIDATE, CUSTOM_MESSAGE, MESSAGE, MESSAGE_REPORT,
    GET_MESSAGES, GET_CONVERSATION, PUSH_UNREGISTER
}
