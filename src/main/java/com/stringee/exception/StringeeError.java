/*
 * An immutable code and message pair. StringeeClient reports -1 with the raw reply text when no
 * server address is known.
 */
package com.stringee.exception;

/**
 * An error code and its message, as reported to listeners.
 */
public class StringeeError {
    private final int code;
    private final String message;

    public StringeeError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
