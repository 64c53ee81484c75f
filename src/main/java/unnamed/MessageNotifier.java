package unnamed;

import com.stringee.StringeeClient;
import com.stringee.listener.StatusListener;
import com.stringee.messaging.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a stored message, or a delivery report of a received one, to the server.
 */
public final class MessageNotifier {
    public static void notify(StringeeClient client, int requestId, Message message) {
        try {
            client.send(ServerEventType.MESSAGE, "requestId", requestId, "convId", message.conversationId,
                    "localDbId", message.localId, "type", message.type.getValue(), "message", body(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StatusListener listener = RequestState.listeners.get(requestId);
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public static void report(StringeeClient client, int requestId, Message message, int status) {
        client.send(ServerEventType.MESSAGE_REPORT, "requestId", requestId, "convId", message.conversationId,
                "msgId", message.id, "seq", message.seq, "status", status);
    }

    /** The message body as MessageReceivedHandler and GetMessagesTask read it. */
    private static JSONObject body(Message message) throws JSONException {
        JSONObject body = new JSONObject().put("content", message.content);
        switch (message.type) {
            case PHOTO:
            case VIDEO:
                body.put(message.type == Message.Type.PHOTO ? "photo" : "video", new JSONObject().put("filePath", message.getFileUrl())
                        .put("thumbnail", message.getThumbnailUrl())
                        .put("ratio", message.getImageRatio())
                        .put("duration", message.getDuration()));
                break;
            case AUDIO:
                body.put("audio", new JSONObject().put("filePath", message.getFileUrl()).put("duration", message.getDuration()));
                break;
            case FILE:
                body.put("file", new JSONObject().put("filePath", message.getFileUrl())
                        .put("filename", message.getFileName())
                        .put("length", message.getFileLength()));
                break;
            case LOCATION:
                body.put("location", new JSONObject().put("lat", message.getLatitude()).put("lon", message.getLongitude()));
                break;
            case CONTACT:
                body.put("contact", new JSONObject().put("vcard", message.getContact()));
                break;
            case STICKER:
                body.put("sticker", new JSONObject().put("category", message.getStickerCategory())
                        .put("name", message.getStickerName()));
                break;
            default:
                break;
        }
        return body.putOpt("metadata", message.getCustomData());
    }
}
