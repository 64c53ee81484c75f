package unnamed;

import android.database.Cursor;

import com.stringee.StringeeClient;
import com.stringee.exception.StringeeError;
import com.stringee.messaging.Message;
import com.stringee.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processes a get-messages reply. Each message is inserted or updated in the local database, with
 * a state derived from participant receive and seen sequences. The messages are then returned
 * sorted to the callback registered under requestId.
 */
public final class GetMessagesTask implements Runnable {
    public final RequestParams params;
    public final StringeeClient client;

    public GetMessagesTask(RequestParams params, StringeeClient stringeeClient) {
        this.params = params;
        this.client = stringeeClient;
    }

    @Override
    public final void run() {
        params.parse();
        try {
            int r = params.getInt("r");
            int requestId = params.getInt("requestId");
            // Looked up once for both outcomes. With no callback, messages are still stored
            // locally.
            CallbackListener callbackListener = client.callbackListeners.get(requestId);
            if (r == 0) {
                JSONArray arrayMsgs = (JSONArray) this.params.getObject("msgs");
                // A null or empty msgs array reports error -3 rather than an empty success list.
                if (arrayMsgs != null && arrayMsgs.length() > 0) {
                    MessageDatabase messageDatabase = MessageDatabase.getInstance(this.client.context);
                    ArrayList<Message> messages = new ArrayList<>();
                    for (int i = 0; i < arrayMsgs.length(); i++) {
                        JSONObject jsonMsg = arrayMsgs.getJSONObject(i);
                        String convId = jsonMsg.optString("convId");
                        // These stay 0 when the conversation is not stored locally. A sent message
                        // with a positive seq then stays SENT, and a received one stays DELIVERED.
                        long maxReceivedSeq = 0;
                        long maxReadSeq = 0;
                        long myMaxReadSeq = 0;
                        Cursor cursor;
                        boolean hasValue;

                        if (messageDatabase.getConversation(convId, client.getUserId()) != null) {
                            // Highest delivered sequence among the other participants. Ordering
                            // DESC makes the first row the maximum.
                            String sql = "SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_received_seq DESC";
                            String[] selectionArgs = new String[]{convId, client.getUserId()};

                            cursor = messageDatabase.readableDatabase.rawQuery(sql, selectionArgs);
                            // A null cursor or no rows leaves the default of 0.
                            hasValue = cursor != null && cursor.moveToFirst();

                            if (hasValue) {
                                maxReceivedSeq = cursor.getLong(0);
                            }
                            if (cursor != null) {
                                cursor.close();
                            }

                            // Highest seen sequence among the other participants, used to mark own
                            // messages READ.
                            sql = "SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_seen_seq DESC";
                            selectionArgs = new String[]{convId, client.getUserId()};

                            cursor = messageDatabase.readableDatabase.rawQuery(sql, selectionArgs);
                            hasValue = cursor != null && cursor.moveToFirst();

                            if (hasValue) {
                                maxReadSeq = cursor.getLong(0);
                            }
                            if (cursor != null) {
                                cursor.close();
                            }

                            // The current user's own highest seen sequence, used to mark received
                            // messages READ.
                            sql = "SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_seen_seq DESC";
                            selectionArgs = new String[]{convId, client.getUserId()};

                            cursor = messageDatabase.readableDatabase.rawQuery(sql, selectionArgs);
                            hasValue = cursor != null && cursor.moveToFirst();

                            if (hasValue) {
                                myMaxReadSeq = cursor.getLong(0);
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        String localId = jsonMsg.optString("localDbId");
                        String id = jsonMsg.optString("id");
                        long created = jsonMsg.optLong("created");
                        String from = jsonMsg.optString("user");
                        long seq = jsonMsg.optLong("seq");
                        JSONObject jsonContent = jsonMsg.optJSONObject("content");
                        // Messages without a content object are skipped entirely: they are neither
                        // stored nor returned.
                        if (jsonContent != null) {
                            double latitude, longitude;
                            JSONObject photoObject;
                            String fileName;
                            long fileLength;
                            JSONObject audioObject;
                            JSONObject fileObject;
                            String thumbUrl;
                            float imageRatio;
                            JSONObject videoObject;
                            String fileUrl;
                            int duration;
                            String content = jsonContent.optString("content");
                            // Blank or whitespace-only content falls back to the text field.
                            if (content.equals("") || content.trim().length() == 0)
                                content = jsonContent.optString("text");
                            int typeInt = jsonMsg.optInt("type");
                            Message.Type type = Message.Type.getType(typeInt);
                            String categoryId, stickerId;
                            // Every branch assigns all media fields so each is definitely assigned
                            // before use. Location and sticker fields are always empty or zero
                            // here. Types other than photo, video, audio and file get empty or
                            // zero values throughout.
                            switch (type) {
                                case PHOTO:
                                    photoObject = jsonContent.optJSONObject("photo");
                                    if (photoObject != null) {
                                        // optDouble without a fallback yields NaN when ratio is
                                        // absent, and the cast keeps it NaN.
                                        imageRatio = (float) photoObject.optDouble("ratio");
                                        fileUrl = photoObject.optString("filePath");
                                        thumbUrl = photoObject.optString("thumbnail");
                                    } else {
                                        fileUrl = "";
                                        thumbUrl = "";
                                        imageRatio = 0.0F;
                                    }

                                    duration = 0;
                                    fileName = "";
                                    fileLength = 0L;
                                    latitude = 0.0D;
                                    longitude = 0.0D;
                                    categoryId = "";
                                    stickerId = "";
                                    break;
                                case VIDEO:
                                    videoObject = jsonContent.optJSONObject("video");
                                    if (videoObject != null) {
                                        imageRatio = (float) videoObject.optDouble("ratio");
                                        fileUrl = videoObject.optString("filePath");
                                        duration = videoObject.optInt("duration");
                                        thumbUrl = videoObject.optString("thumbnail");
                                    } else {
                                        fileUrl = "";
                                        thumbUrl = "";
                                        imageRatio = 0.0F;
                                        duration = 0;
                                    }

                                    fileName = "";
                                    fileLength = 0L;
                                    latitude = 0.0D;
                                    longitude = 0.0D;
                                    categoryId = "";
                                    stickerId = "";
                                    break;
                                case AUDIO:
                                    audioObject = jsonContent.optJSONObject("audio");
                                    if (audioObject != null) {
                                        fileUrl = audioObject.optString("filePath");
                                        duration = audioObject.optInt("duration");
                                    } else {
                                        fileUrl = "";
                                        duration = 0;
                                    }

                                    fileName = "";
                                    fileLength = 0L;
                                    imageRatio = 0.0F;
                                    latitude = 0.0D;
                                    longitude = 0.0D;
                                    categoryId = "";
                                    stickerId = "";
                                    // fileName is empty here, so audio messages never carry a
                                    // thumbnail URL.
                                    thumbUrl = fileName;
                                    break;
                                case FILE:
                                    fileObject = jsonContent.optJSONObject("file");
                                    if (fileObject != null) {
                                        fileUrl = fileObject.optString("filePath");
                                        fileName = fileObject.optString("filename");
                                        fileLength = fileObject.optLong("length");
                                    } else {
                                        fileUrl = "";
                                        fileName = "";
                                        fileLength = 0L;
                                    }

                                    thumbUrl = "";
                                    imageRatio = 0.0F;
                                    duration = 0;
                                    latitude = 0.0D;
                                    longitude = 0.0D;
                                    categoryId = "";
                                    stickerId = "";
                                    break;
                                default:
                                    fileUrl = "";
                                    thumbUrl = "";
                                    fileName = "";
                                    fileLength = 0L;
                                    imageRatio = 0.0F;
                                    duration = 0;
                                    latitude = 0.0D;
                                    longitude = 0.0D;
                                    categoryId = "";
                                    stickerId = "";
                            }

                            int deleteStatus = jsonMsg.optInt("deletedStatus");
                            // Any nonzero deletedStatus marks the message deleted.
                            boolean isDeleted = deleteStatus != 0;
                            // Looked up by conversation, server id and user, so a repeated fetch
                            // updates the existing row instead of inserting a duplicate.
                            Message msg = messageDatabase.getMessage(convId, id, client.getUserId(), false);
                            boolean exists = true;
                            if (msg == null) {
                                exists = false;
                                msg = new Message();
                            }

                            msg.conversationId = convId;
                            msg.localId = localId;
                            msg.id = id;
                            msg.setCreatedAt(created);
                            msg.senderId = from;
                            JSONObject senderInfo = jsonMsg.optJSONObject("senderInfo");
                            // Display name and avatar are overwritten only when their keys are
                            // present. Otherwise an existing message keeps its stored values.
                            if (senderInfo != null) {
                                if (senderInfo.has("display_name")) {
                                    msg.senderName = senderInfo.optString("display_name");
                                }
                                if (senderInfo.has("avatar_url")) {
                                    msg.senderAvatarUrl = senderInfo.optString("avatar_url");
                                }
                            }
                            msg.seq = seq;
                            msg.content = content;
                            msg.type = type;
                            msg.setLatitude(latitude);
                            msg.setLongitude(longitude);
                            msg.setFileUrl(fileUrl);
                            msg.setThumbnailUrl(thumbUrl);
                            msg.setDuration(duration);
                            msg.setImageRatio(imageRatio);
                            msg.setContact("");
                            msg.setFileName(fileName);
                            msg.setFileLength(fileLength);
                            msg.clientId = client.getUserId();
                            msg.setStickerCategory(categoryId);
                            msg.setStickerName(stickerId);
                            // State only steps up. Own messages start SENT, become DELIVERED when
                            // seq <= the others' highest received seq, and become READ when seq <=
                            // their highest seen seq. For example, seq 7 with received 9 and seen
                            // 5 gives DELIVERED.
                            if (from.equals(client.getUserId())) {
                                msg.msgType = Message.MsgType.SEND;
                                msg.setState(Message.State.SENT);
                                if (seq <= maxReceivedSeq)
                                    msg.setState(Message.State.DELIVERED);

                                if (seq <= maxReadSeq) {
                                    msg.setState(Message.State.READ);
                                }
                            } else {
                                // Received messages are DELIVERED, or READ once seq <= the user's
                                // own highest seen seq.
                                msg.msgType = Message.MsgType.RECEIVE;
                                msg.setState(Message.State.DELIVERED);
                                if (seq <= myMaxReadSeq)
                                    msg.setState(Message.State.READ);

                            }

                            JSONObject jsonMetaData = jsonContent.optJSONObject("metadata");
                            if (jsonMetaData != null)
                                msg.setCustomData(jsonMetaData);

                            msg.deleted = isDeleted;
                            if (exists) {
                                messageDatabase.updateMessage(msg);
                            } else {
                                messageDatabase.insertMessage(msg);
                            }
                            messages.add(msg);
                        }
                    }
                    // Results follow MessageComparator, not the order of msgs.
                    Collections.sort(messages, new MessageComparator());
                    if (callbackListener != null) {
                        callbackListener.onSuccess(messages);
                    }
                } else if (callbackListener != null) {
                    callbackListener.onError(new StringeeError(-3, "No message found."));
                }
            } else if (callbackListener != null) {
                callbackListener.onError(new StringeeError(
                        r, params.getString("message")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
