/*
 * Holds a video call's client and fixed callId, whether video is on, and its local track.
 */
package com.stringee.call;

import com.stringee.StringeeClient;
import com.stringee.video.StringeeVideoTrack;

/**
 * A video call.
 */
public class StringeeCall2 {
    public final StringeeClient client;
    public final String callId;
    public boolean videoEnabled;
    public StringeeVideoTrack localVideoTrack;

    public StringeeCall2(StringeeClient client, String callId) {
        this.client = client;
        this.callId = callId;
    }
}
