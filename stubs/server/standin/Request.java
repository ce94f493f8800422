// Part of the stand-in server (see StandInServer): one request, its path without the host.
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Request {
    public final String method;
    public final String path;
    public final Map<String, String> query = new HashMap<>();
    public final byte[] body;
    private final HttpExchange exchange;

    Request(HttpExchange exchange, String path) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = path;
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        this.body = exchange.getRequestBody().readAllBytes();
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The token of an "Authorization: Bearer ..." header, or null. */
    public String bearer() {
        String auth = header("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public JSONObject json() throws JSONException {
        return body.length == 0 ? new JSONObject() : new JSONObject(text());
    }

    public JSONArray jsonArray() throws JSONException {
        return new JSONArray(text());
    }

    /** Form fields of an application/x-www-form-urlencoded body. */
    public Map<String, String> form() {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return fields;
    }

    /**
     * The path parameters when this request is `method` on `pattern` ("/v1.2/device/{id}/info",
     * each {name} one segment), else null.
     */
    public Map<String, String> match(String method, String pattern) {
        if (!this.method.equals(method)) {
            return null;
        }
        String[] want = pattern.split("/", -1);
        String[] have = path.split("/", -1);
        if (want.length != have.length) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].startsWith("{") && want[i].endsWith("}")) {
                params.put(want[i].substring(1, want[i].length() - 1), decode(have[i]));
            } else if (!want[i].equals(have[i])) {
                return null;
            }
        }
        return params;
    }
}
