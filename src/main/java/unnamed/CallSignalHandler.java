package unnamed;

import com.stringee.StringeeClient;
import com.stringee.call.StringeeCall;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies one incoming signaling event to a known call. When the event cannot be applied yet, it
 * goes to client.addPendingSignal under the key callId + deviceId.
 */
public final class CallSignalHandler implements Runnable {

  public final StringeeClient client;
  public final RequestParams request;

  public CallSignalHandler(RequestParams request, StringeeClient client) {
    this.request = request;
    this.client = client;
  }

  @Override
  public final void run() {
    request.parse();
    try {
      String callId = request.getString("callId");
      final String fromDeviceId = request.getString("deviceId", "");

      StringeeCall call = this.client.calls.get(callId);
      // An unknown callId, or a call with call.ended set, drops the event without queuing it.
      if (call == null) return;
      if (call.ended) return;

      String type = this.request.getString("type");
      String data = this.request.getString("data");

      SignalEvent signalEvent = new SignalEvent(type, data);
      // The sender's deviceId is recorded only while call.answeringDeviceFixed is false. Once
      // it is set, SDP is applied only from the deviceId already stored in call.deviceId.
      if (!call.answeringDeviceFixed) {
        call.deviceId = fromDeviceId;
      }
      // An SDP whose bundle group contains video turns an answered audio call into a video call.
      boolean becomesVideoCall = false;
      if (call.getCallStatus() == 1000 && !call.isVideoCall() &&
          type.equals("sdp")) {
        // Only this local copy is reduced to the inner "sdp" text for the scan. signalEvent keeps
        // the full JSON, which is what gets parsed below.
        data = new JSONObject(data).getString("sdp");

        String[] sdpLines = data.split("\r\n");
        for (int i = 0; i < sdpLines.length; ++i) {
          String sdpLine = sdpLines[i];
          // Only the first BUNDLE line is checked. The loop stops there whether or not it lists
          // video.
          if (sdpLine != null && sdpLine.contains("a=group:BUNDLE")) {
            if (sdpLine.contains("video")) {
              becomesVideoCall = true;
              call.setVideoCall(true);
            }
            break;
          }
        }
      }

      // No separator is used, so "ab" + "c" and "a" + "bc" both give the key "abc".
      String key = callId + fromDeviceId;
      int status = call.getCallStatus();
      JSONObject jsonObject = new JSONObject(signalEvent.data);
      if (signalEvent.type.equalsIgnoreCase("sdp")) {
        if (becomesVideoCall) {
          call.localDescriptionSet = false;
          call.remoteDescriptionSet = false;
          call.mediaSession.start(false, false);
          call.mediaSession.setRemoteDescription(call, jsonObject);
        } else {
          if (call.isAppToPhoneCall()) {
            call.mediaSession.setRemoteDescription(call, jsonObject);
          } else if (call.isPhoneToAppCall()) {
            if (status == 200 || status == 1000) {
              call.mediaSession.setRemoteDescription(call, jsonObject);
            } else {
              this.client.addPendingSignal(key, signalEvent);
            }
          } else if (call.answeringDeviceFixed) {
            if (status == 200 || status == 1000) {
              if (call.deviceId != null && call.deviceId.equals(fromDeviceId)) {
                call.mediaSession.setRemoteDescription(call, jsonObject);
              } else {
                this.client.addPendingSignal(key, signalEvent);
              }
            } else {
              this.client.addPendingSignal(key, signalEvent);
            }
          } else if (call.readyForRemoteSdp) {
            call.mediaSession.setRemoteDescription(call, jsonObject);
          } else {
            this.client.addPendingSignal(key, signalEvent);
          }
        }
      } else {
        // At status 1000, every non-SDP event is discarded rather than queued.
        if (status == 1000) {
          return;
        }
        // Otherwise a non-SDP event is applied only at status 200 with both descriptions set. In
        // every other case it is queued.
        if (status == 200 && call.localDescriptionSet && call.remoteDescriptionSet) {
          call.mediaSession.addIceCandidate(jsonObject);
        } else {
          this.client.addPendingSignal(key, signalEvent);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
