package com.stringee.messaging;

import org.json.JSONObject;

/**
 * A chat message. a is the server's id, b the local id, c the conversation id, e f g the
 * sender's id, name and avatar, l the sequence number in the conversation, m the content type,
 * n the text, t the direction, B the id of the user who owns this copy, F whether it is deleted.
 */
public class Message {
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

        public static Type getType(int value) {
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return TEXT;
        }
    }

    public enum MsgType { SEND, RECEIVE }

    public enum State { SENT, DELIVERED, READ }

    public String a;
    public String b;
    public String c;
    public String e;
    public String f;
    public String g;
    public long l;
    public Type m = Type.TEXT;
    public String n;
    public MsgType t;
    public String B;
    public boolean F;

    private long createdAt;
    private State state;
    private double latitude;
    private double longitude;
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
    private JSONObject customData;

    public String getLocalId() {
        return b;
    }

    public String getClientId() {
        return B;
    }

    public String getConversationId() {
        return c;
    }

    public Type getType() {
        return m;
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
