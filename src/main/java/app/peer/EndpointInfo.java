/*
 * Carries an endpoint's name, tags, label, hint and URIs across Android Parcel boundaries. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, and the
 * static CREATOR hands each incoming parcel to that constructor. URIs travel as their string forms
 * and are rebuilt with URI.create.
 */
package app.peer;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;

public class EndpointInfo implements Parcelable {
    private String name;
    private String[] tags;
    private String label;
    private String hint;
    private URI[] uris;

    /**
     * Reads the fields in the same order writeToParcel writes them; reordering either side shifts
     * every later field. URI.create throws IllegalArgumentException on a string that is not a
     * valid URI.
     */
    protected EndpointInfo(Parcel in) {
        name = in.readString();
        tags = in.createStringArray();
        label = in.readString();
        hint = in.readString();

        String[] tmp = in.createStringArray();
        uris = new URI[tmp.length];
        for (int i = 0; i < tmp.length; ++i) {
            uris[i] = URI.create(tmp[i]);
        }
    }

    /**
     * label and hint stay null here; only the Parcel constructor fills them.
     */
    public EndpointInfo(String name, String[] tags, URI[] uris) {
        this.name = name;
        this.tags = tags;
        this.uris = uris;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeStringArray(tags);
        dest.writeString(label);
        dest.writeString(hint);

        // Converts each URI to its string form so the array can be written with writeStringArray
        // and rebuilt by the Parcel constructor.
        String[] tmp = new String[uris.length];
        for (int i = 0; i < uris.length; ++i) {
            tmp[i] = uris[i].toString();
        }

        dest.writeStringArray(tmp);
    }

    public static final Creator<EndpointInfo> CREATOR = new Creator<EndpointInfo>() {
        @Override
        public EndpointInfo createFromParcel(Parcel in) {
            return new EndpointInfo(in);
        }

        @Override
        public EndpointInfo[] newArray(int size) {
            return new EndpointInfo[size];
        }
    };
}
