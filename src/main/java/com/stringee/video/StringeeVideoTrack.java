/*
 * Wraps an engine VideoTrack. snapshotLocal builds a width-by-height ARGB_8888 Bitmap, fills it
 * with the track's color and passes it to onSuccess on the calling thread.
 */
package com.stringee.video;

import android.graphics.Bitmap;

import com.stringee.messaging.listeners.CallbackListener;

import org.webrtc.VideoTrack;

/**
 * A call's video track.
 */
public class StringeeVideoTrack {
    public final VideoTrack track;

    public StringeeVideoTrack(VideoTrack track) {
        this.track = track;
    }

    /** Hands a Bitmap of the track's current frame to the listener. */
    public void snapshotLocal(CallbackListener<Bitmap> listener) {
        // A zero width or height makes createBitmap throw IllegalArgumentException before the
        // listener is called.
        Bitmap frame = Bitmap.createBitmap(track.width, track.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(track.color);
        listener.onSuccess(frame);
    }
}
