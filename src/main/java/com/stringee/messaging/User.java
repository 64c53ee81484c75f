/*
 * A user's id, fixed at creation, plus a name and avatar URL that may be null. MessageDatabase
 * stores and reads these in its users table.
 */
package com.stringee.messaging;

/**
 * A chat user: id, display name and avatar.
 */
public final class User {
    public enum Role {
        MEMBER, ADMIN;

        /**
         * The match ignores case, so "Admin" gives ADMIN. Anything else, including null, gives
         * MEMBER.
         */
        public static Role getRole(String role) {
            return "admin".equalsIgnoreCase(role) ? ADMIN : MEMBER;
        }
    }

    private final String id;
    private String name;
    private String avatarUrl;

    public User(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
