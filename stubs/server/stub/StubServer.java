/*
 * Stand-in for the call-and-chat platform's server, which this project cannot have. It runs in the
 * test's process on 127.0.0.1 with ephemeral ports: the HTTP API (socket addresses, file upload,
 * the uploaded files) and the socket protocol that the client library speaks (one line a packet,
 * SERVICE, a tab, a JSON object). It signs its own access tokens and keeps all state in memory.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public final class StubServer {
    private static final String KEY_ID = "SK_stub";
    private static final int PROJECT_ID = 42;
    private static final String[] TOKEN_ERRORS = {"", "Access token is invalid.", "Access token is expired.", "", "Key id not found."};

    private final byte[] key = new byte[32];
    private final Set<String> numbers;
    private final HttpServer http;
    private final ServerSocket socket;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private final Map<String, Connection> online = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> conversations = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> messages = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> pushTokens = new ConcurrentHashMap<>();
    /** Open calls: callId to whether the call is external. */
    private final Map<String, Boolean> calls = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    /** numbers: the project's phone numbers, the only ones an external call may come from. */
    public StubServer(String... numbers) throws IOException {
        this.numbers = new HashSet<>(Arrays.asList(numbers));
        new SecureRandom().nextBytes(key);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/v1/server/addrs", this::addresses);
        http.createContext("/v1/file/upload", this::upload);
        http.createContext("/files/", exchange -> {
            byte[] file = files.get(exchange.getRequestURI().getPath());
            respond(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
        });
        http.start();
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        start(this::accept);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** An HS256 access token of this server's key for userId, valid for ttlSeconds. */
    public String token(String userId, long ttlSeconds) {
        String header = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = encode(json("jti", "t" + ids.incrementAndGet(), "iss", KEY_ID,
                "exp", System.currentTimeMillis() / 1000 + ttlSeconds, "userId", userId, "projectId", PROJECT_ID)
                .toString().getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + "." + sign(header + "." + payload);
    }

    public void createConversation(String id, String name, String... users) {
        conversations.put(id, json("id", id, "name", name, "participants", new JSONArray(Arrays.asList(users))));
        messages.put(id, new ArrayList<>());
    }

    public void registerPushToken(String userId, String token) {
        pushTokens.computeIfAbsent(userId, unused -> ConcurrentHashMap.newKeySet()).add(token);
    }

    /** The socket lines this server got, in order. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    public void stop() throws IOException {
        http.stop(0);
        socket.close();
        for (Socket connection : connections) {
            connection.close();
        }
    }

    /** 0 when the token is good, 1 bad, 2 expired, 4 unknown key id. */
    private int check(String token) {
        try {
            String[] parts = token.split("\\.");
            JSONObject payload = payload(token);
            if (!KEY_ID.equals(payload.optString("iss"))) {
                return 4;
            }
            if (!sign(parts[0] + "." + parts[1]).equals(parts[2])) {
                return 1;
            }
            return payload.getLong("exp") * 1000 < System.currentTimeMillis() ? 2 : 0;
        } catch (RuntimeException | JSONException e) {
            return 1;
        }
    }

    private static JSONObject payload(String token) throws JSONException {
        return new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return encode(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void addresses(HttpExchange exchange) throws IOException {
        int r = check(exchange.getRequestHeaders().getFirst("X-STRINGEE-AUTH"));
        JSONObject mobile = json("ip", "127.0.0.1", "port", socket.getLocalPort());
        JSONObject reply = r == 0
                ? json("r", 0, "data", json("stringeeServerAddrs", json("mobile", new JSONArray().put(mobile))))
                : json("r", r, "message", TOKEN_ERRORS[r]);
        respond(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps the one file of a multipart body and answers with the URL it is served at. */
    private void upload(HttpExchange exchange) throws IOException {
        int r = check(exchange.getRequestHeaders().getFirst("X-STRINGEE-AUTH"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (r != 0) {
            respond(exchange, 401, json("r", r, "message", TOKEN_ERRORS[r]).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0]).getBytes(StandardCharsets.UTF_8);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), 0) + 4;
        String path = "/files/" + ids.incrementAndGet();
        files.put(path, Arrays.copyOfRange(body, start, indexOf(body, boundary, start)));
        respond(exchange, 200, json("r", 0, "filename", baseUrl() + path).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        return -1;
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket client = socket.accept();
                connections.add(client);
                Connection connection = new Connection(client);
                start(connection::read);
            }
        } catch (IOException closed) {
            // stop() closed the server socket.
        }
    }

    private static void start(Runnable task) {
        Thread thread = new Thread(task, "stub-server");
        thread.setDaemon(true);
        thread.start();
    }

    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /** One client's socket; userId and projectId come from its AUTH token. */
    private final class Connection {
        private final Socket client;
        private final Writer writer;
        private String userId;
        private int projectId;

        Connection(Socket client) throws IOException {
            this.client = client;
            writer = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(String service, JSONObject packet) {
            try {
                writer.write(service + "\t" + packet + "\n");
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        void read() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    int tab = line.indexOf('\t');
                    handle(line.substring(0, tab), new JSONObject(line.substring(tab + 1)));
                    received.add(line);
                }
            } catch (IOException | JSONException e) {
                // The client went away, or sent a line that is no packet.
            }
        }

        private void handle(String service, JSONObject packet) throws JSONException {
            String convId = packet.optString("convId");
            int requestId = packet.optInt("requestId");
            switch (service) {
                case "AUTH":
                    if (check(packet.getString("accessToken")) == 0) {
                        JSONObject payload = payload(packet.getString("accessToken"));
                        userId = payload.getString("userId");
                        projectId = payload.getInt("projectId");
                        online.put(userId, this);
                    }
                    break;
                case "CALL_START":
                    startCall(packet);
                    break;
                case "CALL_STOP":
                    calls.remove(packet.getString("callId"));
                    break;
                case "CALL_SDP_CANDIDATE":
                    answer(packet);
                    break;
                case "CUSTOM_MESSAGE":
                    Connection to = online.get(packet.getString("toUser"));
                    if (to != null) {
                        to.send(service, json("fromUser", userId, "message", packet.get("message")));
                    }
                    break;
                case "MESSAGE":
                    store(convId, packet);
                    break;
                case "GET_MESSAGES":
                case "GET_CONVERSATION":
                    JSONObject conversation = conversations.get(convId);
                    if (conversation == null) {
                        send(service, json("r", 1, "requestId", requestId, "message", "Conversation not found."));
                    } else if (service.equals("GET_MESSAGES")) {
                        send(service, json("r", 0, "requestId", requestId, "msgs", new JSONArray(messages.get(convId))));
                    } else {
                        send(service, json("r", 0, "requestId", requestId, "conv", conversation));
                    }
                    break;
                case "PUSH_UNREGISTER":
                    Set<String> tokens = pushTokens.getOrDefault(userId, Collections.emptySet());
                    int r = packet.optString("packageName").isEmpty() ? 1 : tokens.remove(packet.optString("deviceToken")) ? 0 : 2;
                    send(service, json("r", r, "requestId", requestId, "projectId", projectId, "userId", userId));
                    break;
                default:
                    break;
            }
        }

        /** A `to` of digits is an external call, which must come from one of the project's numbers. */
        private void startCall(JSONObject packet) throws JSONException {
            boolean external = packet.getString("to").matches("\\d+");
            int r = external && !numbers.contains(packet.optString("from")) ? 4 : 0;
            String callId = "call-" + ids.incrementAndGet();
            if (r == 0) {
                calls.put(callId, external);
            }
            JSONObject iceServer = json("urls", "turn:127.0.0.1:3478", "username", userId, "credential", sign(callId));
            send("CALL_START", json("r", r, "requestId", packet.getInt("requestId"), "callId", callId,
                    "toType", external ? "external" : "internal", "peerToPeerCall", !external,
                    "iceServers", new JSONArray().put(iceServer), "customDataFromYourServer", packet.optString("customData")));
        }

        /** The phone side of an external call answers its offer, then sends its candidate. */
        private void answer(JSONObject packet) throws JSONException {
            String callId = packet.getString("callId");
            JSONObject data = packet.getJSONObject("data");
            if (!calls.getOrDefault(callId, false) || !"offer".equals(data.optString("type"))) {
                return;
            }
            PeerConnection gateway = new PeerConnection(new ArrayList<>(), null);
            gateway.setRemoteDescription(data.getString("sdp"));
            send("CALL_SDP_CANDIDATE", json("callId", callId, "deviceId", "gateway", "type", "sdp",
                    "data", json("type", "answer", "sdp", gateway.createAnswer())));
            send("CALL_SDP_CANDIDATE", json("callId", callId, "deviceId", "gateway", "type", "candidate",
                    "data", json("sdpMid", "audio", "sdpMLineIndex", 0, "candidate", "candidate:1 1 udp 2122260223 127.0.0.1 9100 typ host")));
        }

        /** Stores the message under the conversation's next seq and relays it to the other members online. */
        private void store(String convId, JSONObject packet) throws JSONException {
            JSONObject conversation = conversations.get(convId);
            if (conversation == null) {
                return;
            }
            List<JSONObject> stored = messages.get(convId);
            JSONObject message;
            synchronized (stored) {
                message = json("convId", convId, "localDbId", packet.optString("localDbId"), "id", "msg-" + ids.incrementAndGet(),
                        "created", System.currentTimeMillis(), "user", userId, "seq", stored.size() + 1,
                        "type", packet.getInt("type"), "content", packet.getJSONObject("message"),
                        "senderInfo", json("display_name", userId, "avatar_url", ""));
                stored.add(message);
            }
            JSONArray members = conversation.getJSONArray("participants");
            for (int i = 0; i < members.length(); i++) {
                Connection member = online.get(members.getString(i));
                if (member != null && member != this) {
                    member.send("MESSAGE", json("from", userId, "displayName", userId, "avatarUrl", "", "role", "member",
                            "convId", convId, "msgId", message.get("id"), "convName", conversation.get("name"),
                            "type", message.get("type"), "body", json("createdTime", message.get("created"),
                                    "seq", message.get("seq"), "message", message.get("content"))));
                }
            }
        }
    }
}
