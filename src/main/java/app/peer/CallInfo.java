package app.peer;

import android.os.Parcel;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents call connection details from the receiver's point of view.
 * These details includes the list of addresses, TURN/STUN servers,
 * and additional custom information.
 */
public class CallInfo extends EndpointInfo {

    private static final Logger log = Logger.getLogger(CallInfo.class);

    private String callId;

    private JSONObject metadata;

    public CallInfo(String callId,
                    String streamId,
                    String[] iceServers,
                    URI[] peerIps,
                    JSONObject metadata) {
        super(streamId, iceServers, peerIps);

        this.callId = callId;
        this.metadata = metadata;
    }

    public String getCallId() {
        return callId;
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
        dest.writeString(metadata.toString());
    }

    /**
     * Reads the fields in the order writeToParcel writes them, after EndpointInfo's.
     */
    protected CallInfo(Parcel in) {
        super(in);
        callId = in.readString();
        try {
            metadata = new JSONObject(in.readString());
        } catch (JSONException e) {
            // writeToParcel wrote JSONObject.toString(), which parses back.
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<CallInfo> CREATOR = new Creator<CallInfo>() {
        @Override
        public CallInfo createFromParcel(Parcel in) {
            return new CallInfo(in);
        }

        @Override
        public CallInfo[] newArray(int size) {
            return new CallInfo[size];
        }
    };
}
