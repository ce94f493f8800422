/*
 * Client for the server's peer call resource. Each operation builds a JSON body, addresses a path
 * under /restful/v2/peer/<user id>/call, and sends it with a POST, PUT or PATCH inherited from
 * PeerManager. An anonymous callback turns the JSON reply into a typed result: a CallSession, a
 * CallInfo, the raw object, or null. That result is then handed to the caller's ResultCallback.
 * Request failures and anything thrown while building or sending the request both reach
 * notifyError together with the caller's callback. The user id segment is read from the inherited
 * credentials field.
 */
package app.peer;

import android.content.Context;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

import app.peer.util.JsonUtils;
import app.peer.util.RequestBuilder;

public class CallApi extends PeerManager {

    /**
     * Private, so instances are made only through create.
     */
    private CallApi(Context context, SigningIdentity identity) {
        super(context, identity);
    }

    /**
     * Creates a CallApi instance
     *
     * @param identity Peer entity.
     * @return An instance of CallApi
     */
    public static CallApi create(Context context, SigningIdentity identity) {
        return new CallApi(context, identity);
    }

    /**
     * Invites the callee to a call.
     *
     * @param callee Alias that represents a peer's ID.
     * @param callback Async result  callback.
     */
    public void invite(final String callee, final String alias, final JSONObject metadata, final ResultCallback<CallSession> callback) {
        try {
            JSONObject message = new JSONObject();
            message.put("callee", callee);
            // zone carries the device's default time zone ID, for example "America/New_York",
            // taken at the moment the request is built.
            message.put("zone", TimeZone.getDefault().getID());
            // Metadata is optional; when it is null the key is simply left out of the body.
            if (metadata != null)
                message.put("metadata", metadata);
            RequestBuilder requestBuilder = RequestBuilder.forPath("/restful/v2/peer");
            requestBuilder.appendSegment(credentials.getUserId());
            requestBuilder.appendSegment("call");
            // For invite, the alias is a path segment, so the request posts to .../call/<alias>.
            // startCallWithAlias instead posts to .../call and puts the alias in the body.
            requestBuilder.appendSegment(alias);
            postRequest(requestBuilder.build(),
                    message,
                    new ResultCallback<JSONObject>() {

                @Override
                public void onResult(JSONObject result) throws Exception {
                    // uid is required. getString throws JSONException when it is missing, and so
                    // do getJSONObject and getInt below, so any missing field fails the whole
                    // parse.
                    String callId = result.getString("uid");

                    // ICE server strings listed under the reply's ice_servers key.
                    String[] ices = JsonUtils.parseStringArray(result, "ice_servers");

                    JSONObject room = result.getJSONObject("room");
                    List<URI> uriList = new ArrayList<>();
                    // Each string in room.urls becomes a URI. URI.create throws
                    // IllegalArgumentException on a malformed one, which aborts the parse.
                    JsonUtils.fillList(room, "urls", uriList, new JsonUtils.Converter<String, URI>() {
                        @Override
                        public URI convert(String value) throws Exception {
                            return URI.create(value);
                        }
                    });

                    // timeout is read from the top level of the reply, while createtime is read
                    // from the nested room object.
                    int timeout = result.getInt("timeout");
                    int createTime = room.getInt("createtime");

                    // The callee goes in as CallSession's first argument (callId) and the server
                    // uid as its second (streamId). The whole reply is kept as metadata.
                    callback.onResult(new CallSession(callee,
                            callId,
                            timeout,
                            ices,
                            uriList.toArray(new URI[uriList.size()]),
                            createTime,
                            result));
                }

                @Override
                public void onError(Throwable error) {
                    notifyError(callback, error);
                }
            });

        } catch (Throwable e) {
            // Catches anything thrown while building the body or path or starting the request, so
            // the caller hears of it through the same callback rather than through an exception.
            notifyError(callback, e);
        }
    }

    /**
     * Peeks a call to the callee.
     *
     * @param callee Alias that represents a peer's ID.
     * @param callback Async result  callback.
     */
    public void peek(final String callee, final JSONObject metadata, final ResultCallback<CallSession> callback) {
        try {
            JSONObject message = new JSONObject();
            message.put("callee", callee);
            // The action field marks this body as a peek. It posts to the same .../call path that
            // startCallWithAlias uses, and that method sends an alias instead.
            message.put("action", "peek");
            message.put("zone", TimeZone.getDefault().getID());

            if (metadata != null)
                message.put("metadata", metadata);
            RequestBuilder requestBuilder = RequestBuilder.forPath("/restful/v2/peer");
            requestBuilder.appendSegment(credentials.getUserId());
            requestBuilder.appendSegment("call");
            // The reply is parsed exactly as in invite and yields a CallSession keyed the same
            // way.
            postRequest(requestBuilder.build(),
                    message,
                    new ResultCallback<JSONObject>() {

                @Override
                public void onResult(JSONObject result) throws Exception {
                    String callId = result.getString("uid");

                    String[] ices = JsonUtils.parseStringArray(result, "ice_servers");

                    JSONObject room = result.getJSONObject("room");
                    List<URI> uriList = new ArrayList<>();
                    JsonUtils.fillList(room, "urls", uriList, new JsonUtils.Converter<String, URI>() {
                        @Override
                        public URI convert(String value) throws Exception {
                            return URI.create(value);
                        }
                    });

                    int timeout = result.getInt("timeout");
                    int createTime = room.getInt("createtime");

                    callback.onResult(new CallSession(callee,
                            callId,
                            timeout,
                            ices,
                            uriList.toArray(new URI[uriList.size()]),
                            createTime,
                            result));
                }

                @Override
                public void onError(Throwable error) {
                    notifyError(callback, error);
                }
            });

        } catch (Throwable e) {
            notifyError(callback, e);
        }
    }


    /**
     * Rejects an inbound call.
     */
    public void reject(String callId, JSONObject metadata, final ResultCallback<Void> callback) {

        try {
            JSONObject message = new JSONObject();
            // Rejecting is a state change on the call itself: a PUT to .../call/<callId> with
            // state "rejected".
            message.put("state", "rejected");
            if (metadata != null)
                message.put("metadata", metadata);

            RequestBuilder requestBuilder = RequestBuilder.forPath("/restful/v2/peer");
            requestBuilder.appendSegment(credentials.getUserId());
            requestBuilder.appendSegment("call");
            requestBuilder.appendSegment(callId);
            putRequest(requestBuilder.build(),
                    message,
                    new ResultCallback<JSONObject>() {

                @Override
                public void onResult(JSONObject result) throws Exception {
                    // The reply body is ignored, and success is reported with null.
                    callback.onResult(null);
                }

                @Override
                public void onError(Throwable error) {
                    notifyError(callback, error);
                }
            });

        } catch (Throwable e) {
            notifyError(callback, e);
        }
    }

    /**
     * @param callId Peer call_id
     * @param message Capabilities update data.
     * @param callback Async result  callback.
     */
    public void updateCallStatus(String callId, JSONObject message, final ResultCallback<JSONObject> callback) {

        try {
            RequestBuilder requestBuilder = RequestBuilder.forPath("/restful/v2/peer");
            requestBuilder.appendSegment(credentials.getUserId());
            requestBuilder.appendSegment("call");
            requestBuilder.appendSegment(callId);
            // The caller's message is sent unchanged as the PATCH body, and the reply is forwarded
            // unchanged. The caller therefore chooses which fields change and reads back whatever
            // the server returns.
            patchRequest(requestBuilder.build(),
                    message,
                    new ResultCallback<JSONObject>() {

                @Override
                public void onResult(JSONObject result) throws Exception {
                    callback.onResult(result);
                }

                @Override
                public void onError(Throwable error) {
                    notifyError(callback, error);
                }
            });

        } catch (Throwable e) {
            notifyError(callback, e);
        }
    }

    /**
     * Answers an inbound call.
     * @param callId Peer call_id.
     * @param callback Async result  callback.
     */
    public void answer(final String userId, final String callId, JSONObject metadata, final ResultCallback<CallInfo> callback) {
        try {
            JSONObject message = new JSONObject();
            // Answering sets state "answered" with a PUT to .../call/<callId>, and also sends the
            // time zone, unlike reject.
            message.put("state", "answered");
            message.put("zone", TimeZone.getDefault().getID());
            if (metadata != null)
                message.put("metadata", metadata);

            RequestBuilder requestBuilder = RequestBuilder.forPath("/restful/v2/peer");
            requestBuilder.appendSegment(credentials.getUserId());
            requestBuilder.appendSegment("call");
            requestBuilder.appendSegment(callId);
            putRequest(requestBuilder.build(), message, new ResultCallback<JSONObject>() {

                @Override
                public void onResult(JSONObject result) throws Exception {

                    // Unlike invite, no uid, timeout or createtime is read here. The call id comes
                    // from the argument, and only ice_servers and room.urls are required.
                    String[] ices = JsonUtils.parseStringArray(result, "ice_servers");

                    JSONObject room = result.getJSONObject("room");
                    List<URI> uriList = new ArrayList<>();
                    JsonUtils.fillList(room, "urls", uriList, new JsonUtils.Converter<String, URI>() {
                        @Override
                        public URI convert(String value) throws Exception {
                            return URI.create(value);
                        }
                    });

                    // userId is stored as CallInfo's streamId, and the full reply as its metadata.
                    callback.onResult(new CallInfo(callId, userId, ices, uriList.toArray(new URI[uriList.size()]), result));
                }

                @Override
                public void onError(Throwable error) {
                    notifyError(callback, error);
                }
            });

        } catch (Throwable e) {
            notifyError(callback, e);
        }
    }

    /**
     * Creates a call object on the server.
     *
     * @param calledNo The peer id to be call.
     * @param callback Async result call back.
     */
    public void startCallWithAlias(final String calledNo, String alias, JSONObject paramsMetadata, final ResultCallback<CallSession> callback) {
        try {
            JSONObject message = new JSONObject();
            message.put("callee", calledNo);
            message.put("zone", TimeZone.getDefault().getID());
            // The alias goes in the body here. CallManager.startCall passes a fresh random UUID,
            // so the started call can later be canceled by alias before its server id is known.
            message.put("alias", alias);

            if (paramsMetadata != null)
                message.put("metadata", paramsMetadata);

            RequestBuilder requestBuilder = RequestBuilder.forPath("/restful/v2/peer");
            requestBuilder.appendSegment(credentials.getUserId());
            requestBuilder.appendSegment("call");
            postRequest(requestBuilder.build(), message, new ResultCallback<JSONObject>() {

                @Override
                public void onResult(JSONObject result) throws Exception {
                    String callId = result.getString("uid");

                    String[] ices = JsonUtils.parseStringArray(result, "ice_servers");

                    JSONObject room = result.getJSONObject("room");
                    List<URI> uriList = new ArrayList<>();
                    JsonUtils.fillList(room, "urls", uriList, new JsonUtils.Converter<String, URI>() {
                        @Override
                        public URI convert(String value) throws Exception {
                            return URI.create(value);
                        }
                    });

                    int timeout = result.getInt("timeout");
                    int createTime = room.getInt("createtime");

                    // As in invite, the callee fills CallSession's first argument and the server
                    // uid its second.
                    callback.onResult(new CallSession(calledNo,
                            callId,
                            timeout,
                            ices,
                            uriList.toArray(new URI[uriList.size()]),
                            createTime,
                            result));
                }

                @Override
                public void onError(Throwable error) {
                    notifyError(callback, error);
                }
            });
        } catch (Throwable e) {
            notifyError(callback, e);
        }

    }

    /**
     * Cancels an outbound call by changing its state to "canceled".
     * @param calledNo Call id of the call to cancel; when empty, the call is identified by the alias.
     * @param callback Async result call back.
     */
    public void cancel(String calledNo, String alias, final ResultCallback<Void> callback) {

        try {
            JSONObject message = new JSONObject();
            message.put("state", "canceled");
            // True only for a non-null, non-empty calledNo. Example: calledNo "abc" gives a PUT to
            // .../call/abc whose body holds only the state; calledNo "" or null gives a PUT to
            // .../call whose body holds the state and the alias.
            boolean isCallID = (calledNo == null) ? false : !calledNo.isEmpty();
            if (!isCallID)
                message.put("alias", alias);

            String requestUrl;
            if (isCallID) {
                RequestBuilder builder = RequestBuilder.forPath("/restful/v2/peer");
                builder.appendSegment(credentials.getUserId());
                builder.appendSegment("call");
                builder.appendSegment(calledNo);
                requestUrl = builder.build();
            } else {
                RequestBuilder builder = RequestBuilder.forPath("/restful/v2/peer");
                builder.appendSegment(credentials.getUserId());
                builder.appendSegment("call");
                requestUrl = builder.build();
            }

            putRequest(requestUrl,
                    message,
                    new ResultCallback<JSONObject>() {

                @Override
                public void onResult(JSONObject result) throws Exception {
                    // The reply body is ignored, and success is reported with null.
                    callback.onResult(null);
                }

                @Override
                public void onError(Throwable error) {
                    notifyError(callback, error);
                }
            });

        } catch (Throwable e) {
            notifyError(callback, e);
        }
    }


}
