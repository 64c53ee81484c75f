/*
 * Holds one chat message in the form both the client and MessageDatabase use, with each field kept
 * in one column. Values go in through public fields and setters. type defaults to TEXT, while
 * msgType and state must be set before the message is stored.
 */
package com.stringee.messaging;

import org.json.JSONObject;

/**
 * A chat message.
 */
public class Message {
    /**
     * Each type carries a fixed int, 1 to 12 in declaration order.
     */
    public enum Type {
        TEXT(1), PHOTO(2), VIDEO(3), AUDIO(4), FILE(5), LOCATION(6), CONTACT(7), STICKER(8),
        CREATE_CONVERSATION(9), RENAME_CONVERSATION(10), NOTIFICATION(11), RATING(12);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans values() in order. Any unknown number, such as 0 or 13, falls back to TEXT, so the
         * result is never null.
         */
        public static Type getType(int value) {
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return TEXT;
        }
    }

    /**
     * MessageDatabase stores the constant's name and rebuilds it with valueOf, so renaming a
     * constant breaks stored rows; the same holds for State and Type.
     */
    public enum MsgType { SEND, RECEIVE }

    public enum State { SENT, DELIVERED, READ }

    /** The server's id. */
    public String id;
    public String localId;
    public String conversationId;
    public String senderId;
    public String senderName;
    public String senderAvatarUrl;
    /** The sequence number in the conversation. */
    public long seq;
    /**
     * The TEXT default means type.name() in MessageDatabase.values never meets a null here.
     */
    public Type type = Type.TEXT;
    public String content;
    /**
     * Has no default. MessageDatabase.values calls name() on it, so it must be set before storing,
     * as sendMessage does.
     */
    public MsgType msgType;
    /** The id of the user who owns this copy. */
    public String clientId;
    /**
     * Stored as an integer and read back true for any nonzero value.
     */
    public boolean deleted;

    /**
     * Milliseconds since the epoch when set by sendMessage. MessageComparator uses it to order
     * messages that share a seq.
     */
    private long createdAt;
    private State state;
    private double latitude;
    private double longitude;
    /**
     * A non-empty path makes sendMessage upload through FileUploadTask first.
     */
    private String filePath;
    private String fileUrl;
    private String thumbnail;
    private String thumbnailUrl;
    private int duration;
    private float imageRatio;
    private String contact;
    private String fileName;
    private long fileLength;
    private String stickerCategory;
    private String stickerName;
    /**
     * Stored as its JSON text; null stays null.
     */
    private JSONObject customData;

    public String getLocalId() {
        return localId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public Type getType() {
        return type;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public float getImageRatio() {
        return imageRatio;
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getStickerCategory() {
        return stickerCategory;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    public String getStickerName() {
        return stickerName;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public void setCustomData(JSONObject customData) {
        this.customData = customData;
    }
}
