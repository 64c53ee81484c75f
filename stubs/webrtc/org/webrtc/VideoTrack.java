/*
 * Stand-in for the local camera's video track, a device this project does not hold: its current
 * frame is one solid colour of a given size.
 */
package org.webrtc;

public final class VideoTrack {
    public final int width;
    public final int height;
    public final int color;

    public VideoTrack(int width, int height, int color) {
        this.width = width;
        this.height = height;
        this.color = color;
    }
}
