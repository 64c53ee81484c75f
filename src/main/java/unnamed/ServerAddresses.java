package unnamed;

import com.stringee.common.SocketAddress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The socket server addresses from the last access-token reply.
 */
public final class ServerAddresses {
    public static final List<SocketAddress> addresses = new CopyOnWriteArrayList<>();
}
