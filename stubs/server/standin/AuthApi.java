// Part of the stand-in server (see StandInServer): the account server. An account signs in with
// its password (oauth/token) and gets an access and a refresh token; the access token opens the
// account's calls here and on the other Apis until it expires or is revoked.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AuthApi extends Api {
    /** An account: its user id, name and password. */
    public static class Account {
        public final String userId;
        public final String username;
        public volatile String password;

        Account(String userId, String username, String password) {
            this.userId = userId;
            this.username = username;
            this.password = password;
        }
    }

    /** The help desk behind the feedback form, under /v1.2/helpdesk. */
    public final HelpDesk helpdesk = new HelpDesk();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Access token and refresh token to the user id they were issued to. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** Access token to the refresh token issued with it. */
    private final Map<String, String> pairs = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[] {"account.api.service.example"};
    }

    /** Creates an account that signs in with this password. */
    public Account addAccount(String username, String password) {
        Account account = new Account("u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12), username, password);
        accounts.put(username, account);
        return account;
    }

    public Account account(String username) {
        return accounts.get(username);
    }

    /** The access token stops working, as when its lifetime is over; its refresh token still works. */
    public void expire(String accessToken) {
        accessTokens.remove(accessToken);
    }

    /** The user id of a valid access token, or null. */
    public String userOf(String accessToken) {
        return accessToken == null ? null : accessTokens.get(accessToken);
    }

    public Account accountOf(String userId) {
        for (Account account : accounts.values()) {
            if (account.userId.equals(userId)) {
                return account;
            }
        }
        return null;
    }

    static Response error(int status, int code, String message) throws JSONException {
        return Response.json(status, new JSONObject().put("code", code).put("message", message));
    }

    static Response invalidToken() throws JSONException {
        return error(401, 1013001, "invalid access token");
    }

    @Override
    public Response handle(Request request) throws Exception {
        if (request.match("POST", "/oauth/token") != null) {
            return token(request.form());
        }
        if (request.path.startsWith("/v1.2/helpdesk/")) {
            return helpdesk.handle(request);
        }
        String user = userOf(request.query.get("access_token"));
        if (request.match("DELETE", "/oauth/token") != null) {
            if (user == null) {
                return invalidToken();
            }
            accessTokens.remove(request.query.get("access_token"));
            String refresh = pairs.remove(request.query.get("access_token"));
            if (refresh != null) {
                refreshTokens.remove(refresh);
            }
            return Response.ok(new JSONObject().put("code", 0).put("message", "OK"));
        }
        if (request.match("GET", "/v1.2/account") != null) {
            if (user == null) {
                return invalidToken();
            }
            Account account = accountOf(user);
            JSONObject result = new JSONObject()
                    .put("user_id", account.userId)
                    .put("display_name", account.username)
                    .put("emails", new JSONArray().put(new JSONObject()
                            .put("email", account.username).put("is_primary", true).put("is_verified", true)))
                    .put("phones", new JSONArray());
            return Response.ok(new JSONObject().put("code", 0).put("message", "OK").put("result", result));
        }
        if (request.match("PUT", "/v1.2/account/password") != null) {
            if (user == null) {
                return invalidToken();
            }
            JSONObject body = request.json();
            Account account = accountOf(user);
            if (!account.password.equals(body.optString("old_password"))) {
                return error(400, 1050005, "user or password is not matched");
            }
            account.password = body.getString("new_password");
            return Response.ok(new JSONObject().put("code", 0).put("message", "OK"));
        }
        return null;
    }

    private Response token(Map<String, String> form) throws JSONException {
        String user;
        if ("password".equals(form.get("grant_type"))) {
            Account account = accounts.get(String.valueOf(form.get("username")));
            if (account == null || !account.password.equals(form.get("password"))) {
                return error(400, 1050005, "user or password is not matched");
            }
            user = account.userId;
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            user = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            if (user == null) {
                return error(400, 1013001, "invalid refresh token");
            }
        } else {
            return error(400, 1013001, "unsupported grant type");
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        pairs.put(access, refresh);
        return Response.ok(new JSONObject()
                .put("access_token", access)
                .put("refresh_token", refresh)
                .put("token_type", "bearer")
                .put("expires_in", 3600));
    }
}
