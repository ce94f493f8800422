/*
 * Static front end that runs each CallApi operation for callers holding only a Context. Every
 * method loads the stored signing identity with PeerManager.loadPeer and builds a fresh CallApi
 * from it. Depending on the method, it then adapts CallApi's ResultCallback to a listener, reduces
 * it to a log line, or passes the caller's callback straight through. startCall and cancelCall
 * share the static sCallId: startCall stores a new random alias before posting, and cancelCall
 * sends whatever alias is stored at that moment. Cancel and reject report only to the log, so
 * their callers receive no success or failure signal.
 */
package app.peer;

import android.content.Context;

import java.util.UUID;

import org.json.JSONObject;

/**
 * This implementation simplifies the call operations, including call start, cancel,
 * invite, answer, reject, update &amp; peek. The operations are defined in a fully asynchronous
 * manner.
 */
public class CallManager {

    private static final Logger log = Logger.getLogger(CallManager.class);

    /**
     * Alias of the most recent startCall in this process. It is null until the first startCall and
     * is overwritten by each new one, so canceling by alias reaches only the latest started call.
     */
    private static String sCallId;

    /**
     * Cancels an outbound call by changing its state to "canceled".
     */
    public static void cancelCall(Context context, final String calledNo) {
        // With a non-empty calledNo the call is canceled by id. sCallId is still passed, but
        // CallApi then leaves it out of the body.
        SigningIdentity identity = PeerManager.loadPeer(context);
        CallApi.create(context, identity).cancel(calledNo,
                sCallId,
                new ResultCallback<Void>() {

            @Override
            public void onResult(Void result) {
                log.debug("on CancelCall Success.");
            }


            @Override
            public void onError(Throwable error) {
                log.error("on CancelCall Failed. ", error);
            }
        });
    }

    /**
     * Answers an inbound call.
     */
    public static void answerCall(Context context, final String callId, final JSONObject metadata, final AnswerListener listener) {
        SigningIdentity identity = PeerManager.loadPeer(context);
        // The signed-in user's id becomes the userId stored in the resulting CallInfo.
        CallApi.create(context, identity).answer(identity.getUserId(),
                callId,
                metadata,
                new ResultCallback<CallInfo>() {

            @Override
            public void onResult(CallInfo result) {
                listener.onSuccess(result);
            }

            @Override
            public void onError(Throwable error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * Rejects an inbound call.
     */
    public static void rejectCall(Context context, final String callId, final JSONObject metadata) {
        SigningIdentity identity = PeerManager.loadPeer(context);
        CallApi.create(context, identity).reject(callId, metadata, new ResultCallback<Void>() {

            @Override
            public void onResult(Void result) {
                log.debug("on RejectCall Success.");
            }

            @Override
            public void onError(Throwable error) {
                log.error("on RejectCall failed. ", error);
            }
        });
    }

    /**
     * Updates the call information.
     */
    public static void updateCall(Context context, final String callId, final JSONObject payload, final ResultCallback<JSONObject> resultCallback) {
        SigningIdentity identity = PeerManager.loadPeer(context);
        // The caller's callback is handed to CallApi directly, with no logging or adapting in
        // between.
        CallApi.create(context, identity).updateCallStatus(callId, payload, resultCallback);
    }

    /**
     * Invites a callee to a call.
     *
     * @param calledNo Alias that represents a peer's ID.
     * @param listener Async result  callback.
     */
    public static void inviteCall(Context context, final String calledNo, final String callId, JSONObject paramsMetadata, final InviteListener listener) {
        SigningIdentity identity = PeerManager.loadPeer(context);
        // The callId argument is passed as invite's alias, which becomes the last path segment of
        // the request.
        CallApi.create(context, identity).invite(calledNo, callId, paramsMetadata, new ResultCallback<CallSession>() {
            @Override
            public void onResult(CallSession result) {
                log.debug("on Invite success.");
                listener.onSuccess(result);
            }

            @Override
            public void onError(Throwable error) {
                log.error("on Invite Failed. ", error);
                listener.onFailure(error);
            }
        });
    }

    /**
     * Starts a call to the callee under a newly generated alias, which is kept for a later cancel.
     */
    public static void startCall(Context context, final String calledNo, JSONObject paramsMetadata, final InviteListener listener) {
        SigningIdentity identity = PeerManager.loadPeer(context);;
        // Set before the request is sent, so a cancelCall issued while the start is still in
        // flight already finds this alias.
        sCallId = UUID.randomUUID().toString();
        CallApi.create(context, identity).startCallWithAlias(calledNo, sCallId, paramsMetadata, new ResultCallback<CallSession>() {
            @Override
            public void onResult(CallSession result) {
                listener.onSuccess(result);
            }

            @Override
            public void onError(Throwable error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * Works like startCall but leaves sCallId untouched; the peek reply arrives as a CallSession.
     */
    public static void peekCall(Context context, String peerId, JSONObject metadata, final CallManager.PeekListener listener) {
        SigningIdentity identity = PeerManager.loadPeer(context);
        CallApi.create(context,identity).peek(peerId,
                metadata,
                new ResultCallback<CallSession>() {

            @Override
            public void onResult(CallSession result) {
                listener.onSuccess(result);
            }

            @Override
            public void onError(Throwable error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * onFailure receives whatever error CallApi routes to its callback's onError, including errors
     * thrown while the request was being built.
     */
    public interface InviteListener {
        void onSuccess(CallSession callSession);

        void onFailure(Throwable error);
    }

    public interface AnswerListener {
        void onSuccess(CallInfo callInfo);

        void onFailure(Throwable error);
    }

    public interface PeekListener {
        void onSuccess(CallSession callSession);

        void onFailure(Throwable error);
    }
}
