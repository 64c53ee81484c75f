/*
 * A change type and the object it concerns. sendMessage sends INSERT with the new Message, so the
 * receiver must cast getObject itself.
 */
package com.stringee.messaging;

/**
 * One change of a message or conversation.
 */
public final class StringeeChange {
    public enum Type { INSERT, UPDATE, DELETE }

    private final Type type;
    private final Object object;

    public StringeeChange(Type type, Object object) {
        this.type = type;
        this.object = object;
    }

    public Type getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }
}
