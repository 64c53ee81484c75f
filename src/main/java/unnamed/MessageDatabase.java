/*
 * An SQLite store with one instance per application Context. getInstance opens the database, and
 * onCreate builds the four tables when the file is first made. The values and message methods turn
 * a Message into a row and back, so the two must keep the same column list. Every message and
 * conversation query filters on user_id, so copies owned by different users never mix. Messages
 * are found by conversation_id together with local_id or msg_id.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.stringee.messaging.Conversation;
import com.stringee.messaging.Message;
import com.stringee.messaging.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local store of messages, conversations, their participants and users. Messages and
 * conversations carry the id of the user who owns the copy in user_id. Bound to the application
 * Context it was made with.
 */
public final class MessageDatabase extends SQLiteOpenHelper {
    /**
     * The single shared instance; getInstance replaces it when called with a different application
     * Context.
     */
    private static MessageDatabase instance;

    public final Context context;
    /**
     * All three fields hold the same writable handle, opened in the constructor.
     */
    public final SQLiteDatabase db;
    public final SQLiteDatabase readableDatabase;
    public final SQLiteDatabase writableDatabase;

    private MessageDatabase(Context context) {
        // Sets the file name and version 1; onCreate runs only when the file does not exist yet.
        super(context, "stringee_messages.db", null, 1);
        this.context = context;
        // Opening happens here, so the first getInstance may touch the disk on the calling thread.
        db = readableDatabase = writableDatabase = getWritableDatabase();
    }

    /**
     * synchronized so two threads cannot each build an instance. Only the application Context is
     * kept, so an Activity passed in is not held. The comparison is by identity, and a different
     * context replaces the instance.
     */
    public static synchronized MessageDatabase getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new MessageDatabase(application);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // UNIQUE (local_id, user_id) ON CONFLICT REPLACE means a message whose localId already
        // exists for that user replaces the old row. The replacement gets a new autoincrement id.
        database.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, local_id TEXT, msg_id TEXT,"
                + " conversation_id TEXT, user_id TEXT, sender_id TEXT, sender_name TEXT, sender_avatar TEXT,"
                + " created INTEGER, seq INTEGER, type TEXT, msg_type TEXT, state TEXT, content TEXT, file_path TEXT,"
                + " file_url TEXT, thumbnail TEXT, thumbnail_url TEXT, latitude REAL, longitude REAL, duration INTEGER,"
                + " image_ratio REAL, contact TEXT, file_name TEXT, file_length INTEGER, sticker_category TEXT,"
                + " sticker_name TEXT, custom_data TEXT, deleted INTEGER, UNIQUE (local_id, user_id) ON CONFLICT REPLACE)");
        // One row per conversation and user; inserting the same pair again violates the primary
        // key.
        database.execSQL("CREATE TABLE participants (conversation_id TEXT, user_id TEXT, last_msg_received_seq INTEGER,"
                + " last_msg_seen_seq INTEGER, role TEXT, PRIMARY KEY (conversation_id, user_id))");
        database.execSQL("CREATE TABLE users (user_id TEXT PRIMARY KEY, name TEXT, avatar_url TEXT)");
        // There is no unique constraint here, so inserting one conversation twice gives two rows,
        // and getConversation returns the first.
        database.execSQL("CREATE TABLE conversations (id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id TEXT,"
                + " name TEXT, user_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public User getUser(String userId) {
        // Returns null when no row matches; name and avatar may be null.
        try (Cursor cursor = db.rawQuery("SELECT name, avatar_url FROM users WHERE user_id = ?", new String[]{userId})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            User user = new User(userId);
            user.setName(cursor.getString(0));
            user.setAvatarUrl(cursor.getString(1));
            return user;
        }
    }

    public void insertUser(User user) {
        // INSERT OR REPLACE is keyed on user_id, so updateUser is the same operation.
        db.execSQL("INSERT OR REPLACE INTO users (user_id, name, avatar_url) VALUES (?, ?, ?)",
                new Object[]{user.getId(), user.getName(), user.getAvatarUrl()});
    }

    public void updateUser(User user) {
        insertUser(user);
    }

    public boolean hasParticipant(String convId, String userId) {
        // queryNumEntries counts the matching rows; any count above zero returns true.
        return DatabaseUtils.queryNumEntries(db, "participants", "conversation_id = ? AND user_id = ?",
                new String[]{convId, userId}) > 0;
    }

    public void insertParticipant(String convId, String userId, long receivedSeq, long seenSeq, User.Role role) {
        // execSQL throws SQLException on a duplicate pair instead of returning -1 as db.insert
        // does. The role is stored as its enum name.
        db.execSQL("INSERT INTO participants (conversation_id, user_id, last_msg_received_seq, last_msg_seen_seq, role)"
                + " VALUES (?, ?, ?, ?, ?)", new Object[]{convId, userId, receivedSeq, seenSeq, role.name()});
    }

    public Conversation getConversation(String convId, String userId) {
        try (Cursor cursor = db.rawQuery("SELECT id, name FROM conversations WHERE conversation_id = ? AND user_id = ?",
                new String[]{convId, userId})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // localId comes from the row's autoincrement id.
            Conversation conversation = new Conversation(convId, cursor.getString(1), userId);
            conversation.localId = cursor.getInt(0);
            return conversation;
        }
    }

    public long insertConversation(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", conversation.getId());
        values.put("name", conversation.getName());
        values.put("user_id", conversation.getUserId());
        // Returns the new row id, or -1 if the insert fails.
        return db.insert("conversations", null, values);
    }

    /** The message with server id id, or with local id id when byLocalId, in userId's copy. */
    public Message getMessage(String convId, String id, String userId, boolean byLocalId) {
        String sql = "SELECT * FROM messages WHERE conversation_id = ? AND " + (byLocalId ? "local_id" : "msg_id")
                + " = ? AND user_id = ?";
        try (Cursor cursor = db.rawQuery(sql, new String[]{convId, id, userId})) {
            return cursor.moveToFirst() ? message(cursor) : null;
        }
    }

    public void insertMessage(Message message) {
        // A conflict on (local_id, user_id) replaces the old row, as the table declares.
        db.insert("messages", null, values(message));
    }

    public void updateMessage(Message message) {
        // Matches on conversation, server id and owner, so message.id must already be set to the
        // server's id.
        db.update("messages", values(message), "conversation_id = ? AND msg_id = ? AND user_id = ?",
                new String[]{message.conversationId, message.id, message.clientId});
    }

    /**
     * Runs one delete per local id. Ids that are not found are skipped, and an empty array deletes
     * nothing.
     */
    public void deleteMessages(String convId, String userId, String[] localIds) {
        for (String localId : localIds) {
            db.delete("messages", "conversation_id = ? AND user_id = ? AND local_id = ?",
                    new String[]{convId, userId, localId});
        }
    }

    /**
     * Builds the row for insertMessage and updateMessage. type, msgType and state go in by name,
     * so all three must be non-null. deleted is read back by message as true for any nonzero
     * value.
     */
    private static ContentValues values(Message message) {
        ContentValues values = new ContentValues();
        values.put("local_id", message.localId);
        values.put("msg_id", message.id);
        values.put("conversation_id", message.conversationId);
        values.put("user_id", message.clientId);
        values.put("sender_id", message.senderId);
        values.put("sender_name", message.senderName);
        values.put("sender_avatar", message.senderAvatarUrl);
        values.put("created", message.getCreatedAt());
        values.put("seq", message.seq);
        values.put("type", message.type.name());
        values.put("msg_type", message.msgType.name());
        values.put("state", message.getState().name());
        values.put("content", message.content);
        values.put("file_path", message.getFilePath());
        values.put("file_url", message.getFileUrl());
        values.put("thumbnail", message.getThumbnail());
        values.put("thumbnail_url", message.getThumbnailUrl());
        values.put("latitude", message.getLatitude());
        values.put("longitude", message.getLongitude());
        values.put("duration", message.getDuration());
        values.put("image_ratio", message.getImageRatio());
        values.put("contact", message.getContact());
        values.put("file_name", message.getFileName());
        values.put("file_length", message.getFileLength());
        values.put("sticker_category", message.getStickerCategory());
        values.put("sticker_name", message.getStickerName());
        // Custom data is kept as JSON text; null stays null.
        values.put("custom_data", message.getCustomData() == null ? null : message.getCustomData().toString());
        values.put("deleted", message.deleted);
        return values;
    }

    /**
     * Copies the cursor row into ContentValues and reads each column by name, which fits the
     * SELECT * in getMessage. The enum columns go through valueOf, so a name that matches no
     * constant throws IllegalArgumentException.
     */
    private static Message message(Cursor cursor) {
        ContentValues row = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, row);
        Message message = new Message();
        message.localId = row.getAsString("local_id");
        message.id = row.getAsString("msg_id");
        message.conversationId = row.getAsString("conversation_id");
        message.clientId = row.getAsString("user_id");
        message.senderId = row.getAsString("sender_id");
        message.senderName = row.getAsString("sender_name");
        message.senderAvatarUrl = row.getAsString("sender_avatar");
        // These numeric columns must not be NULL, because unboxing a null from getAsLong or
        // getAsInteger throws NullPointerException; values always writes them.
        message.setCreatedAt(row.getAsLong("created"));
        message.seq = row.getAsLong("seq");
        message.type = Message.Type.valueOf(row.getAsString("type"));
        message.msgType = Message.MsgType.valueOf(row.getAsString("msg_type"));
        message.setState(Message.State.valueOf(row.getAsString("state")));
        message.content = row.getAsString("content");
        message.setFilePath(row.getAsString("file_path"));
        message.setFileUrl(row.getAsString("file_url"));
        message.setThumbnail(row.getAsString("thumbnail"));
        message.setThumbnailUrl(row.getAsString("thumbnail_url"));
        message.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
        message.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")));
        message.setDuration(row.getAsInteger("duration"));
        message.setImageRatio(cursor.getFloat(cursor.getColumnIndexOrThrow("image_ratio")));
        message.setContact(row.getAsString("contact"));
        message.setFileName(row.getAsString("file_name"));
        message.setFileLength(row.getAsLong("file_length"));
        message.setStickerCategory(row.getAsString("sticker_category"));
        message.setStickerName(row.getAsString("sticker_name"));
        message.deleted = row.getAsInteger("deleted") != 0;
        try {
            String customData = row.getAsString("custom_data");
            // Stored text that is not valid JSON is printed and leaves customData null; the rest
            // of the message is still returned.
            message.setCustomData(customData == null ? null : new JSONObject(customData));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }
}
