package com.stringee.call;

import com.stringee.StringeeClient;
import com.stringee.video.StringeeVideoTrack;

/**
 * A video call. o is whether its video is on, t its local video track.
 */
public class StringeeCall2 {
    public final StringeeClient client;
    public final String callId;
    public boolean o;
    public StringeeVideoTrack t;

    public StringeeCall2(StringeeClient client, String callId) {
        this.client = client;
        this.callId = callId;
    }
}
