/*
 * Stores one incoming chat message in the local MessageDatabase and tells the app about it. The
 * run first saves or refreshes the sender as a User, makes sure both the sender and the current
 * user have participant rows for the conversation, and moves the current user's
 * last_msg_received_seq forward. When the body carries a message object, it then builds a Message
 * from the fields of its type, reports received ones through MessageNotifier, inserts the message
 * and fires an INSERT event. The conversation itself is fetched with getConversationFromServer,
 * whose callback either reports an UPDATE for a known conversation or inserts it and reports an
 * INSERT.
 */
package unnamed;

import android.database.DatabaseUtils;

import com.stringee.StringeeClient;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.Message;
import com.stringee.messaging.StringeeChange;
import com.stringee.messaging.User;
import com.stringee.messaging.listeners.CallbackListener;
import com.stringee.messaging.listeners.ChangeEventListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageReceivedHandler implements Runnable {
    public final RequestParams request;
    public final StringeeClient client;

    public MessageReceivedHandler(RequestParams request, StringeeClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        request.parse();
        try {
            MessageDatabase messageDb = MessageDatabase.getInstance(this.client.context);

            String userId = this.request.optString("from");
            String userName = this.request.optString("displayName");
            String userAvatarUrl = this.request.optString("avatarUrl");
            String role = this.request.optString("role");

            // The sender is looked up by the from id; an unknown id creates a new User that is
            // always inserted, even with a blank name and avatar.
            User sendUser = messageDb.getUser(userId);
            boolean exist = true;
            if (sendUser == null) {
                exist = false;
                sendUser = new User(userId);
            }
            // Name and avatar are set on the object before the save decision, so the Message built
            // below carries the incoming values even when they are not written; for example, a
            // known sender whose request has an empty displayName and avatarUrl gets no database
            // update, yet message.senderName becomes the empty text.
            sendUser.setName(userName);
            sendUser.setAvatarUrl(userAvatarUrl);
            if (exist) {
                // An existing user is rewritten only when the new name or avatar has non-blank
                // text; two blank values leave the stored row untouched.
                if (userName.trim().length() > 0 || userAvatarUrl.trim().length() > 0) {
                    messageDb.updateUser(sendUser);
                }
            } else {
                messageDb.insertUser(sendUser);
            }

            String convId = this.request.optString("convId");
            String msgId = this.request.optString("msgId");
            // Without a body, createdTime and seq fall to 0 and msgObj to null, so the run ends at
            // the null check after the user and participant updates.
            long createdTime = this.request.body != null ? this.request.body.optLong("createdTime") : 0;
            long seq = this.request.body != null ? this.request.body.optLong("seq") : 0;
            JSONObject msgObj = this.request.body != null ? this.request.body.optJSONObject("message") : null;

            Message.MsgType type = Message.MsgType.RECEIVE;

            // A message whose from id equals the current user id is treated as sent by this user
            // and gets SEND instead of RECEIVE.
            if (userId.equals(this.client.getUserId())) {
                type = Message.MsgType.SEND;
            }

            if (!messageDb.hasParticipant(convId, userId)) {
                // A new sender row gets seq for both of its seq arguments, and its role comes from
                // the request's role text.
                messageDb.insertParticipant(convId, userId, seq, seq, User.Role.getRole(role));
            }

            if (!messageDb.hasParticipant(convId, this.client.getUserId())) {
                // The current user's existing row takes the seq of a received message when it is
                // higher, so a lower seq arriving later leaves it.
                messageDb.insertParticipant(convId, this.client.getUserId(), seq, 0, User.Role.MEMBER);
            } else {
                // SEND messages never change the stored value; longForQuery reads the first column
                // of the first row as a long, and the new seq is bound as its decimal string.
                if (type == Message.MsgType.RECEIVE && seq > DatabaseUtils.longForQuery(messageDb.db,
                        "SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id = ?",
                        new String[]{convId, this.client.getUserId()})) {
                    String currentUserId = this.client.getUserId();
                    messageDb.db.execSQL(
                            "UPDATE participants SET last_msg_received_seq = ? WHERE conversation_id = ? AND user_id =? ",
                            new String[]{String.valueOf(seq), convId, currentUserId});
                }
            }
            // A request without a message object stops here: the user and participant rows stay
            // written, but no Message is stored and no change event fires.
            if (msgObj == null) {
                return;
            }
            this.request.optString("convName");

            long fileLength = 0;
            double latitude = 0;
            double longitude = 0;
            String filePath = "";
            String thumbnail = "";
            float imageRatio = 0;
            int duration = 0;
            String contact = "";
            String fileName = "";
            String stickerCategory = "";
            String stickerName = "";
            List<User> participants = new ArrayList<>();
            String content = msgObj.optString("content", "");
            // The content type comes from the request's top-level type field, not from the message
            // object.
            Message.Type msgType = Message.Type.getType(this.request.optInt("type"));

            // Types without a case here keep the message's own content text and the zero or empty
            // defaults above for every media field.
            switch (msgType) {
                case RENAME_CONVERSATION:
                case CREATE_CONVERSATION:
                    JSONArray participantsArray = msgObj.optJSONArray("participants");
                    if (participantsArray != null && participantsArray.length() > 0) {
                        for (int i = 0; i < participantsArray.length(); i++) {
                            String participantId = participantsArray.getString(i);
                            participants.add(new User(participantId));
                        }
                    }
                    // For these types, content is the whole message object serialized as JSON
                    // text, so the participant ids travel inside it.
                    content = msgObj.toString();
                    break;
                case LOCATION:
                    JSONObject locationObj = msgObj.optJSONObject("location");
                    if (locationObj != null) {
                        // optDouble yields NaN, not 0, for a missing lat or lon, so a location
                        // object without them gives NaN coordinates; without the location object
                        // they stay 0.
                        latitude = locationObj.optDouble("lat");
                        longitude = locationObj.optDouble("lon");
                    }
                    break;
                case CONTACT:
                    JSONObject contactObj = msgObj.optJSONObject("contact");
                    if (contactObj != null) {
                        contact = contactObj.optString("vcard");
                    }
                    break;
                case PHOTO:
                    JSONObject photoObj = msgObj.optJSONObject("photo");
                    if (photoObj != null) {
                        // A missing ratio gives NaN, which the cast keeps as a float NaN.
                        imageRatio = (float) photoObj.optDouble("ratio");
                        filePath = photoObj.optString("filePath");
                        thumbnail = photoObj.optString("thumbnail");
                    }
                    break;
                case VIDEO:
                    JSONObject videoObj = msgObj.optJSONObject("video");
                    if (videoObj != null) {
                        imageRatio = (float) videoObj.optDouble("ratio");
                        filePath = videoObj.optString("filePath");
                        // optInt gives 0 for a missing or non-numeric duration, as optLong does
                        // for a file's length below.
                        duration = videoObj.optInt("duration");
                        thumbnail = videoObj.optString("thumbnail");
                    }
                    break;
                case AUDIO:
                    JSONObject audioObj = msgObj.optJSONObject("audio");
                    if (audioObj != null) {
                        filePath = audioObj.optString("filePath");
                        duration = audioObj.optInt("duration");
                    }
                    break;
                case FILE:
                    JSONObject fileObj = msgObj.optJSONObject("file");
                    if (fileObj != null) {
                        filePath = fileObj.optString("filePath");
                        fileName = fileObj.optString("filename");
                        fileLength = fileObj.optLong("length");
                    }
                    break;
                case STICKER:
                    JSONObject stickerObj = msgObj.optJSONObject("sticker");
                    if (stickerObj != null) {
                        stickerCategory = stickerObj.optString("category");
                        stickerName = stickerObj.optString("name");
                    }
                    break;
                case NOTIFICATION:
                case RATING:
                    content = msgObj.toString();
                    break;
            }

            Message message = new Message();
            message.conversationId = convId;
            message.id = msgId;
            message.setCreatedAt(createdTime);
            message.senderId = userId;
            message.senderName = sendUser.getName();
            message.senderAvatarUrl = sendUser.getAvatarUrl();
            message.seq = seq;
            message.content = content;
            message.type = msgType;
            message.msgType = type;

            // Received messages start as DELIVERED and the user's own messages as SENT.
            if (type == Message.MsgType.RECEIVE) {
                message.setState(Message.State.DELIVERED);
            } else {
                message.setState(Message.State.SENT);
            }

            message.setLatitude(latitude);
            message.setLongitude(longitude);
            message.setFileUrl(filePath);
            message.setThumbnailUrl(thumbnail);
            message.setDuration(duration);
            message.setImageRatio(imageRatio);
            message.setContact(contact);
            message.setFileName(fileName);
            message.setFileLength(fileLength);
            message.clientId = this.client.getUserId();
            message.setStickerCategory(stickerCategory);
            message.setStickerName(stickerName);

            // Metadata is attached only when it is a JSON object; otherwise the message keeps
            // whatever custom data it starts with.
            JSONObject metadataObj = msgObj.optJSONObject("metadata");
            if (metadataObj != null) {
                message.setCustomData(metadataObj);
            }
            // Only received messages are reported, each with a fresh request id taken under the
            // shared lock, and this happens before the message is written to the database.
            if (type == Message.MsgType.RECEIVE) {
                int requestId;
                synchronized (RequestState.lock) {
                    requestId = ++RequestState.requestCounter;
                }
                MessageNotifier.report(this.client, requestId, message, 1);
            }
            messageDb.insertMessage(message);

            // The listener is read once, so the callback uses this one even if
            // client.changeEventListener changes later.
            final ChangeEventListener changeListener = this.client.changeEventListener;
            // The conversation is fetched from the server even when it is already stored, and only
            // onSuccess is handled.
            this.client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                @Override
                public void onSuccess(Conversation conversation) {
                    // An existing local conversation only triggers an UPDATE event and is not
                    // rewritten here. A new one is inserted and its row id, cast to int, goes into
                    // conversation.localId.
                    Conversation oldConversation =
                            messageDb.getConversation(convId,
                                    MessageReceivedHandler.this.client.getUserId());
                    if (oldConversation != null) {
                        if (changeListener != null) {
                            StringeeChange change =
                                    new StringeeChange(StringeeChange.Type.UPDATE, conversation);
                            changeListener.onChangeEvent(change);
                        }
                    } else {
                        long id =
                                MessageDatabase.getInstance(MessageReceivedHandler.this.client.context).insertConversation(conversation);
                        conversation.localId = (int) id;
                        if (changeListener != null) {
                            StringeeChange change =
                                    new StringeeChange(StringeeChange.Type.INSERT, conversation);
                            changeListener.onChangeEvent(change);
                        }
                    }
                }
            });
            // The message's INSERT event uses the same captured listener and is sent right after
            // the server request is issued; whether it comes before the conversation event depends
            // on when getConversationFromServer calls back.
            if (changeListener != null) {
                StringeeChange change = new StringeeChange(StringeeChange.Type.INSERT, message);
                changeListener.onChangeEvent(change);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
