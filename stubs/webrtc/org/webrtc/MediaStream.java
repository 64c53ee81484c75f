/*
 * Stand-in for the media engine's stream, a device this project does not hold: it carries an id
 * and no media.
 */
package org.webrtc;

public final class MediaStream {
    public final String id;

    public MediaStream(String id) {
        this.id = id;
    }
}
