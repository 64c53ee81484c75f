/*
 * Base class of the Robolectric tests. Each subclass gets its own StubServer from the constructor,
 * stopped after every test. The helpers turn the client's asynchronous callbacks into entries of
 * plain lists that await polls. connect points ServerConfig at this server before building a
 * client, and returns only once the server has logged that client's AUTH line.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StringeeConnectionListener;
import com.stringee.messaging.listeners.CallbackListener;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/**
 * Starts a stub server for each test, connects clients to it as an app does, and waits for what
 * comes back.
 */
public abstract class ServerTest {
    /**
     * JUnit creates a new test instance per test method, so each test starts with a fresh server
     * and empty state.
     */
    final StubServer server;

    /**
     * The IOException is rethrown unchecked because the implicit constructors of subclasses could
     * not declare a checked exception.
     */
    ServerTest(String... numbers) {
        try {
            server = new StubServer(numbers);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
    }

    StringeeClient connect(String userId) {
        // Set before the client is built so that its requests go to this test's server; the
        // instance is shared, so the last connect decides the URL.
        ServerConfig.getInstance().baseUrl = server.baseUrl();
        StringeeClient client = new StringeeClient(RuntimeEnvironment.getApplication());
        client.connect(server.token(userId, 3600));
        // The server logs a line only after handling it, so when the AUTH line shows up, the user
        // is already marked online on the server.
        await(() -> server.received().contains("AUTH\t{\"accessToken\":\"" + client.accessToken + "\"}"));
        return client;
    }

    /** Whether the server got a line that holds all the parts. */
    boolean received(String... parts) {
        // Every part must occur within one and the same line, in any order; with no parts given,
        // any logged line matches.
        return server.received().stream().anyMatch(line -> Arrays.stream(parts).allMatch(line::contains));
    }

    /** A listener that adds "success", "progress N" or "error CODE MESSAGE" to events. */
    static UploadListener record(List<String> events) {
        return new UploadListener() {
            @Override
            public void onProgress(int progress) {
                events.add("progress " + progress);
            }

            @Override
            public void onSuccess() {
                events.add("success");
            }

            @Override
            public void onError(StringeeError error) {
                events.add("error " + error.getCode() + " " + error.getMessage());
            }
        };
    }

    /** A connection listener that adds "onRequestNewToken", "CODE MESSAGE" or "FROM MESSAGE" to events. */
    static StringeeConnectionListener listener(List<String> events) {
        return new StringeeConnectionListener() {
            @Override
            public void onRequestNewToken(StringeeClient client) {
                events.add("onRequestNewToken");
            }

            @Override
            public void onConnectionError(StringeeClient client, StringeeError error) {
                events.add(error.getCode() + " " + error.getMessage());
            }

            @Override
            public void onCustomMessage(String fromUserId, JSONObject message) {
                events.add(fromUserId + " " + message);
            }
        };
    }

    /** A callback that adds its result, or "error CODE MESSAGE", to results. */
    static <T> CallbackListener<T> result(List<Object> results) {
        return new CallbackListener<T>() {
            @Override
            public void onSuccess(T result) {
                results.add(result);
            }

            @Override
            public void onError(StringeeError error) {
                results.add("error " + error.getCode() + " " + error.getMessage());
            }
        };
    }

    /** Waits up to ten seconds, running the main looper's tasks meanwhile. */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        // The condition is checked before any waiting, so a condition that already holds returns
        // at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Runs the tasks posted to the Robolectric main looper, so callbacks delivered on the
            // main thread reach the lists; without it they would never run.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short pause gives the server and client threads time to progress between
                // checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
