/*
 * Builds a request's path and query as text on an Android Uri.Builder: the starting path is taken
 * as already encoded, while each appended segment and parameter is encoded, so
 * forPath("v1").appendPath("a b").addParam("q", "x&y").build() gives "v1/a%20b?q=x%26y".
 */
package app.peer.util;

import android.net.Uri;

/**
 * Builds the path and query of a peer service request, encoding each segment and parameter.
 */
public class RequestBuilder {
    private final Uri.Builder builder;

    private RequestBuilder(String path) {
        builder = new Uri.Builder().encodedPath(path);
    }

    public static RequestBuilder forPath(String path) {
        return new RequestBuilder(path);
    }

    public RequestBuilder appendPath(String segment) {
        builder.appendPath(segment);
        return this;
    }

    public RequestBuilder appendSegment(String segment) {
        builder.appendPath(segment);
        return this;
    }

    public RequestBuilder addParam(String name, String value) {
        builder.appendQueryParameter(name, value);
        return this;
    }

    public String build() {
        return builder.build().toString();
    }
}
