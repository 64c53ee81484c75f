package unnamed;

import com.stringee.StringeeClient;
import com.stringee.common.SocketAddress;
import com.stringee.exception.StringeeError;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.listeners.CallbackListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The client's socket to the platform. Each packet is one line, SERVICE, a tab and a JSON object;
 * each received packet's handler runs on one single-thread executor.
 */
public final class ServerConnection {
    public final StringeeClient client;
    private final Socket socket;
    private final Writer writer;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ServerConnection(StringeeClient client, SocketAddress address) throws IOException {
        this.client = client;
        socket = new Socket(address.ip, address.port);
        writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(this::read, "stringee-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void send(RequestParams params) {
        try {
            writer.write(params.type.name() + "\t" + params + "\n");
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void read() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                int tab = line.indexOf('\t');
                RequestParams params = new RequestParams(ServerEventType.valueOf(line.substring(0, tab)), line.substring(tab + 1));
                executor.execute(() -> handle(params));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handle(RequestParams params) {
        switch (params.type) {
            case CALL_START:
                new CallResponseHandler(params, client).run();
                break;
            case CALL_SDP_CANDIDATE:
                new CallSignalHandler(params, client).run();
                break;
            case CUSTOM_MESSAGE:
                new CaptureRequestTask(params, client).run();
                break;
            case MESSAGE:
                new MessageReceivedHandler(params, client).run();
                break;
            case GET_MESSAGES:
                new GetMessagesTask(params, client).run();
                break;
            case PUSH_UNREGISTER:
                new PushUnregisterTask(params, client).run();
                break;
            case GET_CONVERSATION:
                params.parse();
                CallbackListener<Conversation> listener = client.callbackListeners.remove(params.getInteger("requestId"));
                JSONObject conv = (JSONObject) params.getObject("conv");
                if (listener == null) {
                    return;
                }
                if (params.getInteger("r") == 0 && conv != null) {
                    listener.onSuccess(new Conversation(conv.optString("id"), conv.optString("name"), client.getUserId()));
                } else {
                    listener.onError(new StringeeError(params.getInteger("r"), params.getString("message", "")));
                }
                break;
            default:
                break;
        }
    }
}
