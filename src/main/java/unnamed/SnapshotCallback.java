package unnamed;

import android.graphics.Bitmap;
import android.util.Base64;

import com.stringee.call.StringeeCall2;
import com.stringee.messaging.listeners.CallbackListener;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a snapshot of a call's local video back to the user who asked for it.
 */
public final class SnapshotCallback extends CallbackListener<Bitmap> {
    public final StringeeCall2 call;
    public final String requestId;
    public final String toUserId;

    public SnapshotCallback(StringeeCall2 call, String requestId, String toUserId) {
        this.call = call;
        this.requestId = requestId;
        this.toUserId = toUserId;
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        try {
            JSONObject response = new JSONObject().put("type", "capture-response")
                    .put("requestId", requestId)
                    .put("call_id", call.callId)
                    .put("image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
            call.client.sendCustomMessage(toUserId, response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
