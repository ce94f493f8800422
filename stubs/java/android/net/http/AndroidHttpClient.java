// Stand-in for the platform's legacy AndroidHttpClient (org.apache.http.legacy; the httpclient
// library gives the rest of it). Volley names it only on its path for Android before 2.3, which never runs.
package android.net.http;

import org.apache.http.client.HttpClient;

public abstract class AndroidHttpClient implements HttpClient {
    private AndroidHttpClient() {
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        throw new UnsupportedOperationException("Android before 2.3 only");
    }
}
