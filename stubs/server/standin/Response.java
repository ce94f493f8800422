// Part of the stand-in server (see StandInServer): one answer.
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Response {
    public final int status;
    public final String contentType;
    public final byte[] body;
    public final Map<String, String> headers = new LinkedHashMap<>();

    public Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** A JSON body: a JSONObject, a JSONArray or any other value that JSON writes. */
    public static Response json(int status, Object json) {
        return new Response(status, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
    }

    public static Response ok(Object json) {
        return json(200, json);
    }

    public static Response empty(int status) {
        return new Response(status, "text/plain", new byte[0]);
    }

    public static Response error(int status, String message) {
        try {
            return json(status, new JSONObject().put("error", message).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
