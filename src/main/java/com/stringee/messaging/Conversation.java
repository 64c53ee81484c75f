/*
 * Pairs a server conversation id with a name and the id of the user whose copy it is.
 * MessageDatabase.getConversation sets localId from the row id of the conversations table.
 */
package com.stringee.messaging;

/**
 * A conversation as stored for one user.
 */
public final class Conversation {
    /** The local row id. */
    public int localId;
    private final String id;
    private final String name;
    private final String userId;

    public Conversation(String id, String name, String userId) {
        this.id = id;
        this.name = name;
        this.userId = userId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }
}
