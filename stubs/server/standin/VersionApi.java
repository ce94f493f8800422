// Part of the stand-in server (see StandInServer): the app's version file, as last published.
package standin;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionApi extends Api {
    private volatile JSONObject version;

    @Override
    public String[] hosts() {
        return new String[] {"updates.example"};
    }

    /** Publishes a version file: the newest version code, the lowest one still allowed, the store url. */
    public void publish(int latest, int minimum, String url) throws JSONException {
        version = new JSONObject()
                .put("url", url)
                .put("latest", new JSONObject().put("versionCode", latest))
                .put("minimum", new JSONObject().put("versionCode", minimum));
    }

    @Override
    public Response handle(Request request) {
        if (request.match("GET", "/app/android/v1/version.json") == null) {
            return null;
        }
        return version == null ? Response.error(404, "no version published") : Response.ok(version);
    }
}
