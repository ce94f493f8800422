package app.peer;

import android.os.Parcel;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents call connection details from the initiator's point of view.
 * These details includes the list of addresses, TURN/STUN servers,
 * and additional custom information.
 */
public class CallSession extends EndpointInfo {

    private static final Logger log = Logger.getLogger(CallSession.class);

    private String callId;
    private int timeout;
    private int createTime;
    private JSONObject metadata;

    public CallSession(String callId,
                String streamId,
                int timeout,
                String[] iceServers,
                URI[] peerIps,
                int createTime,
                JSONObject metadata) {
        super(streamId, iceServers, peerIps);

        this.callId = callId;
        this.timeout = timeout;
        this.createTime = createTime;
        this.metadata = metadata;
    }

    /**
     * The uid the server gave the call, which the session was made with as its endpoint name.
     */
    public String getUid() {
        return getName();
    }

    /**
     * Gets the timeout of the call session as given by the server.
     *
     * @return the timeout
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Returns the server response describing the call,
     * including connection details.
     *
     * @return server description
     */
    public JSONObject getMetadata() {
        return metadata;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(callId);
        dest.writeInt(timeout);
        dest.writeInt(createTime);
        dest.writeString(metadata.toString());
    }

    /**
     * Reads the fields in the order writeToParcel writes them, after EndpointInfo's.
     */
    protected CallSession(Parcel in) {
        super(in);
        callId = in.readString();
        timeout = in.readInt();
        createTime = in.readInt();
        try {
            metadata = new JSONObject(in.readString());
        } catch (JSONException e) {
            // writeToParcel wrote JSONObject.toString(), which parses back.
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<CallSession> CREATOR = new Creator<CallSession>() {
        @Override
        public CallSession createFromParcel(Parcel in) {
            return new CallSession(in);
        }

        @Override
        public CallSession[] newArray(int size) {
            return new CallSession[size];
        }
    };
}
