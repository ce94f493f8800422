/*
 * Holds the metadata sent with one RTC event log and carries it between Android components as a
 * Parcelable. writeToParcel writes the sixteen fields in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order. Adding, removing or
 * reordering a field must change both together, or every later field is read wrongly. The getters
 * and setters are plain field access, except that two list setters store copies.
 */
package com.zendavel.videocall.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * What the rating page uploads with one RTC event log: the report it belongs to, the app, the
 * phone, the two peers and the servers of the call, and the user's rating.
 */
public class RtcEventLogMetadata implements Parcelable {
    private String reportId;
    private String app;
    private String version;
    private String env;
    private String device;
    private String osVersion;
    private String localID;
    private List<String> localIP;
    private String remoteID;
    private List<String> remoteIP;
    private List<String> iceServers;
    private String roomServer;
    private String rtcVersion;
    private long rtcLogTimeMillis;
    private String logFilePath;
    private int rating;

    /**
     * Empty constructor for building the object with setters; every field starts as null or zero.
     */
    public RtcEventLogMetadata() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; a null string or list written there comes
     * back as null here.
     */
    protected RtcEventLogMetadata(Parcel in) {
        reportId = in.readString();
        app = in.readString();
        version = in.readString();
        env = in.readString();
        device = in.readString();
        osVersion = in.readString();
        localID = in.readString();
        // Builds a new ArrayList from the count and strings that writeStringList stored.
        localIP = in.createStringArrayList();
        remoteID = in.readString();
        remoteIP = in.createStringArrayList();
        iceServers = in.createStringArrayList();
        roomServer = in.readString();
        rtcVersion = in.readString();
        // A long and an int sit at fixed positions; reading either with the wrong width shifts
        // every value after it.
        rtcLogTimeMillis = in.readLong();
        logFilePath = in.readString();
        rating = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the parcel format that the Parcel constructor relies on.
        dest.writeString(reportId);
        dest.writeString(app);
        dest.writeString(version);
        dest.writeString(env);
        dest.writeString(device);
        dest.writeString(osVersion);
        dest.writeString(localID);
        dest.writeStringList(localIP);
        dest.writeString(remoteID);
        dest.writeStringList(remoteIP);
        dest.writeStringList(iceServers);
        dest.writeString(roomServer);
        dest.writeString(rtcVersion);
        dest.writeLong(rtcLogTimeMillis);
        dest.writeString(logFilePath);
        dest.writeInt(rating);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * The Parcelable machinery looks up this static field to rebuild instances and arrays of them.
     */
    public static final Creator<RtcEventLogMetadata> CREATOR = new Creator<RtcEventLogMetadata>() {
        @Override
        public RtcEventLogMetadata createFromParcel(Parcel in) {
            return new RtcEventLogMetadata(in);
        }

        @Override
        public RtcEventLogMetadata[] newArray(int size) {
            // Returns an array of nulls of the given size.
            return new RtcEventLogMetadata[size];
        }
    };

    public String getReportId() { return reportId; }
    public void setReportId(String reportId) { this.reportId = reportId; }
    public String getApp() { return app; }
    public void setApp(String app) { this.app = app; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getEnv() { return env; }
    public void setEnv(String env) { this.env = env; }
    public String getDevice() { return device; }
    public void setDevice(String device) { this.device = device; }
    public String getOsVersion() { return osVersion; }
    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
    public String getLocalID() { return localID; }
    public void setLocalID(String localID) { this.localID = localID; }
    public List<String> getLocalIP() { return localIP; }
    /**
     * Stores a copy, so later changes to the caller's list don't reach this object; null stays
     * null.
     */
    public void setLocalIP(List<String> localIP) { this.localIP = localIP == null ? null : new ArrayList<>(localIP); }
    public String getRemoteID() { return remoteID; }
    public void setRemoteID(String remoteID) { this.remoteID = remoteID; }
    public List<String> getRemoteIP() { return remoteIP; }
    /**
     * Copied in the same way as localIP.
     */
    public void setRemoteIP(List<String> remoteIP) { this.remoteIP = remoteIP == null ? null : new ArrayList<>(remoteIP); }
    public List<String> getIceServers() { return iceServers; }
    public void setIceServers(List<String> iceServers) { this.iceServers = iceServers; }
    public String getRoomServer() { return roomServer; }
    public void setRoomServer(String roomServer) { this.roomServer = roomServer; }
    public String getRtcVersion() { return rtcVersion; }
    public void setRtcVersion(String rtcVersion) { this.rtcVersion = rtcVersion; }
    public long getRtcLogTimeMillis() { return rtcLogTimeMillis; }
    public void setRtcLogTimeMillis(long rtcLogTimeMillis) { this.rtcLogTimeMillis = rtcLogTimeMillis; }
    public String getLogFilePath() { return logFilePath; }
    public void setLogFilePath(String logFilePath) { this.logFilePath = logFilePath; }
    public int getRating() { return rating; }
    public void setRating(int rating) { this.rating = rating; }
}
