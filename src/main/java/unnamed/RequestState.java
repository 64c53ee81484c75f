package unnamed;

import com.stringee.listener.StatusListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Request ids and the listeners waiting for their replies.
 */
public final class RequestState {
    public static final Object lock = new Object();
    public static int requestCounter;
    public static final Map<Integer, StatusListener> statusListeners = new ConcurrentHashMap<>();
    public static final Map<Integer, StatusListener> listeners = new ConcurrentHashMap<>();

    public static int nextRequestId() {
        synchronized (lock) {
            return ++requestCounter;
        }
    }
}
