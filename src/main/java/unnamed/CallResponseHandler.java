/*
 * Processes the server's reply to a make-call request. The reply's requestId picks out the waiting
 * StringeeCall and its StatusListener. An r of 0 means success, and any other r is an error that
 * is turned into a message and reported to both. On success the call is either stopped on the
 * server, when its status is already 487, or filled from the reply, put into client.calls under
 * the new callId and given a MediaSession whose listener sends local SDP and ICE candidates back
 * as CALL_SDP_CANDIDATE requests and reports media state. Every outgoing request takes a fresh id
 * from RequestState.requestCounter under RequestState.lock.
 */
package unnamed;

import com.stringee.StringeeClient;
import com.stringee.call.MediaSession;
import com.stringee.call.StringeeCall;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * Handles the server's reply to a make-call request. requestId links the reply to the pending call
 * in client.pendingCalls and to the listener in RequestState.statusListeners.
 */
public final class CallResponseHandler implements Runnable {

  public final StringeeClient client;
  public final RequestParams request;

  public CallResponseHandler(RequestParams request, StringeeClient client) {
    this.request = request;
    this.client = client;
  }

  @Override
  public final void run() {
    request.parse();
    try {
      int r = this.request.getInt("r");
      final int requestId = this.request.getInt("requestId");
      final String customData = this.request.getString("customDataFromYourServer", "");

      final StringeeCall call = client.pendingCalls.get(requestId);

      // The listener is taken out of the shared map before r is checked, so it is called at most
      // once whatever the outcome.
      StatusListener statusListener = RequestState.statusListeners.remove(requestId);
      String message;
      if (r == 0) {
        if (statusListener != null) {
          statusListener.onSuccess();
        }

        final String callId = this.request.getString("callId");
        // The call was cancelled before the server answered: stop it on the server.
        if (call != null && call.getCallStatus() == 487) {
          int stopRequestId;
          synchronized (RequestState.lock) {
            // Pre-incrementing under the shared lock gives this stop request an id that no other
            // handler can take at the same time; for example, a counter at 41 yields 42.
            stopRequestId = ++RequestState.requestCounter;
          }
          RequestParams params = new RequestParams(ServerEventType.CALL_STOP);
          params.put("requestId", stopRequestId);
          params.put("callId", callId);
          if (this.client.connection != null) {
            this.client.connection.send(params);
          }
          // No media session is built, and no listener gets a CALLING event, for a call stopped
          // here.
          return;
        }

        boolean peer2peer = this.request.getBoolean("peerToPeerCall");
        String toType = this.request.getString("toType");
        // equalsIgnoreCase makes "External" or "EXTERNAL" count as app-to-phone; any other toType
        // leaves isAppToPhone false.
        final boolean isAppToPhone = toType.equalsIgnoreCase("external");

        // The cast requires iceServers to hold a JSON array, and each of its elements becomes one
        // IceServer in list order.
        JSONArray iceServers = (JSONArray) this.request.get("iceServers");

        LinkedList<IceServer> iceServerList = new LinkedList<IceServer>();
        // Each entry needs urls. A STUN entry may come without username and credential, which are
        // then empty.
        for (int i = 0; i < iceServers.length(); i++) {
          JSONObject ice_obj = iceServers.getJSONObject(i);
          IceServer ice = new IceServer(ice_obj.getString("urls"), ice_obj.optString("username"),
              ice_obj.optString("credential"));
          iceServerList.add(ice);
        }

        if (call != null) {
          call.peerToPeer = peer2peer;
          call.signalingState = StringeeCall.SignalingState.CALLING;
          call.callId = callId;
          call.appToPhone = isAppToPhone;
          call.customData = customData;
          call.setTrying();
          // Registering the call under callId is what lets CallSignalHandler find it; until then,
          // that handler drops signaling events for this callId.
          this.client.calls.put(callId, call);
          call.mediaSession = new MediaSession(call, iceServerList, new MediaSession.Listener() {
            @Override
            public final void onLocalDescription(SessionDescription sessionDescription) {
              try {
                JSONObject data = new JSONObject();
                data.put("sdp", sessionDescription.sdp);
                // Type codes 1, 3 and 2 map to offer, answer and pranswer; any other code sends
                // the SDP with no type field.
                if (sessionDescription.type == 1) {
                  data.put("type", "offer");
                } else if (sessionDescription.type == 3) {
                  data.put("type", "answer");
                } else if (sessionDescription.type == 2) {
                  data.put("type", "pranswer");
                }
                RequestParams param = new RequestParams(ServerEventType.CALL_SDP_CANDIDATE);
                param.put("callId", callId);
                param.put("data", data);
                synchronized (RequestState.lock) {
                  // Each SDP and candidate message takes its own id, so a session that produces
                  // three candidates uses three consecutive counter values.
                  param.put("requestId", ++RequestState.requestCounter);
                }
                param.put("type", "sdp");
                client.connection.send(param);
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }

            @Override
            public final void onAddStream(MediaStream mediaStream) {
              call.remoteStream = mediaStream;
              if (call.listener != null) {
                call.listener.onRemoteStream(call);
              }
              // Once remote media arrives, the call's current mute flag is pushed to the session
              // on MediaSession.executor rather than on the listener's thread.
              MediaSession.executor.execute(new MuteTask(call.mediaSession, call.isMute()));
            }

            @Override
            public final void onIceCandidate(IceCandidate iceCandidate) {
              try {

                JSONObject data = new JSONObject();
                data.put("sdpMid", iceCandidate.sdpMid);
                data.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                data.put("candidate", iceCandidate.candidate);
                RequestParams param = new RequestParams(ServerEventType.CALL_SDP_CANDIDATE);
                param.put("callId", callId);

                synchronized (RequestState.lock) {
                  param.put("requestId", ++RequestState.requestCounter);
                }
                param.put("type", "candidate");
                param.put("data", data);
                client.connection.send(param);
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }

            @Override
            public final void onConnectionChange(MediaSession.Listener.ConnectionState connectionState) {
              if (connectionState == MediaSession.Listener.ConnectionState.CONNECTED) {
                // Only a call at status 200 moves to 1000 on CONNECTED, which is the status at
                // which CallSignalHandler drops non-SDP events and checks SDP for video; the
                // listener hears CONNECTED whatever the status.
                if (call.getCallStatus() == 200) {
                  call.callStatus = 1000;
                }
                if (call.listener != null) {
                  call.listener.onMediaStateChange(call, StringeeCall.MediaState.CONNECTED);
                }
              } else if (connectionState == MediaSession.Listener.ConnectionState.DISCONNECTED) {
                if (call.listener != null) {
                  call.listener.onMediaStateChange(call, StringeeCall.MediaState.DISCONNECTED);
                }
              }
            }
          });

          call.mediaSession.start(true);
          RequestState.statusListeners.remove(requestId);
          // App-to-phone calls get no CALLING callback from this handler.
          if (call.listener != null && !call.isAppToPhoneCall()) {
            call.listener.onSignalingStateChange(call, StringeeCall.SignalingState.CALLING, "Calling",
                100, "Trying");
          }
        }
      } else {
        // Codes 1 to 11 each have a fixed text; any other non-zero r, such as 12 or -1, falls to
        // the generic message.
        switch (r) {
          case 1:
            message = "answer_url is empty.";
            break;
          case 2:
            message = "answer_url SCCO format is incorrect.";
            break;
          case 3:
            message = "To type is not internal or external.";
            break;
          case 4:
            message = "From number not found.";
            break;
          case 5:
            message = "From number is not your account's answer.";
            break;
          case 6:
            message = "Sip trunk not found.";
            break;
          case 7:
            message = "Sip trunk is not linked to your account.";
            break;
          case 8:
            message = "Your balance is not enough to make a call.";
            break;
          case 9:
            message = "Can not connect to charging server.";
            break;
          case 10:
            message = "Pricing table is not configured.";
            break;
          case 11:
            message = "This call is blocked.";
            break;
          default:
            message = "Can not make a call.";
        }
        if (statusListener != null) {
          statusListener.onError(new StringeeError(r, message));
        }
        if (call != null) {
          // customData is stored on the call for failures too, before the call's listener sees the
          // error code r and its text.
          call.customData = customData;
          if (call.listener != null) {
            call.listener.onError(call, r, message);
          }
        }
      }
      // This runs after both the success and the error branch, so a handled requestId no longer
      // maps to a pending call.
      client.pendingCalls.remove(requestId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
