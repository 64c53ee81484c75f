package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.stringee.StringeeClient;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** Connects clients to the stub server as an app does, and waits for what comes back. */
final class Clients {
    static StringeeClient connect(StubServer server, String userId) {
        ServerConfig.getInstance().baseUrl = server.baseUrl();
        StringeeClient client = new StringeeClient(RuntimeEnvironment.getApplication());
        client.connect(server.token(userId, 3600));
        await(() -> server.received().contains("AUTH\t{\"accessToken\":\"" + client.k + "\"}"));
        return client;
    }

    /** Waits up to ten seconds, running the main looper's tasks meanwhile. */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
