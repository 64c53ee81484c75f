package unnamed;

import com.stringee.StringeeClient;
import com.stringee.call.StringeeCall2;
import com.stringee.listener.StringeeConnectionListener;
import com.stringee.video.StringeeVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles an incoming custom message. A capture request whose call_id resolves to a call with a
 * video track gets a local snapshot. Any other message goes to the connection listener.
 */
public final class CaptureRequestTask implements Runnable {
    public final RequestParams params;
    public final StringeeClient client;

    public CaptureRequestTask(RequestParams params, StringeeClient stringeeClient) {
        this.params = params;
        this.client = stringeeClient;
    }

    @Override
    public final void run() {
        this.params.parse();
        JSONObject message;
        try {
            String fromUserId = this.params.getString("fromUser");
            message = (JSONObject) this.params.getObject("message");
            if (message == null) return;
            String type = message.optString("type");
            // A message whose type is missing or is anything other than exactly "capture-request"
            // is forwarded unchanged.
            if (StringUtils.isEmpty(type) || !type.equals("capture-request")) {
                StringeeConnectionListener connectionListener = client.connectionListener;
                if (connectionListener == null) return;
                connectionListener.onCustomMessage(fromUserId, message);

                return;
            }
            String callId = message.optString("call_id");
            String requestId = message.optString("requestId");
            // Each missing piece below (call id, call, video enabled, video track) silently drops
            // the request, and no reply is sent.
            if (StringUtils.isEmpty(callId)) return;
            StringeeCall2 stringeeCall2 = client.calls2.get(callId);
            if (stringeeCall2 == null) return;
            if (!stringeeCall2.videoEnabled) return;
            StringeeVideoTrack videoTrack = stringeeCall2.localVideoTrack;
            if (videoTrack == null) return;
            videoTrack.snapshotLocal(new SnapshotCallback(stringeeCall2, requestId, fromUserId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
