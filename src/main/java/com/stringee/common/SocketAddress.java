/*
 * An immutable ip and port pair for one socket server of the platform.
 */
package com.stringee.common;

/**
 * One address of the platform's socket server.
 */
public final class SocketAddress {
    public final String ip;
    public final int port;

    public SocketAddress(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
}
