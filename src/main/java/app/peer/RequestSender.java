/*
 * Sends JSON requests through one process-wide Volley queue against a base URL chosen at
 * construction. Each public verb funnels into makeRequest, which appends the auth query value,
 * sets a JSON content type and queues the request. Replies go to dispatchResponse, which treats a
 * nonzero error field in the body as failure. A body-level 401 with a TokenSource triggers one
 * token fetch and a retry made without the source. Transport failures surface as the Volley error
 * itself or as a CallException, and callback exceptions are logged in dispatchError.
 */
package app.peer;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import app.metadata.ServerOverride;

import org.json.JSONObject;

public class RequestSender {
    private static final Logger log = Logger.getLogger(RequestSender.class);

    /**
     * volatile, together with the double check in getQueue, so every sender shares one queue and
     * sees it fully built.
     */
    private static volatile RequestQueue sharedQueue;

    private RequestQueue queue;
    private String baseUrl;

    public RequestSender(Context context) {
        this.queue = getQueue(context);
        // Release builds use the default base URL and other builds the API base URL;
        // ServerOverride.url receives either one and may replace it.
        this.baseUrl = ServerOverride.url(Environment2.isRelease() ? Environment2.getDefaultBaseUrl() : Environment2.getApiBaseUrl());
    }

    private static RequestQueue getQueue(Context context) {
        if (sharedQueue == null) {
            synchronized (RequestQueue.class) {
                if (sharedQueue == null) {
                    // Uses the application context so the queue does not keep the caller's context
                    // alive.
                    sharedQueue = Volley.newRequestQueue(context.getApplicationContext());
                }
            }
        }

        return sharedQueue;
    }

    private void dispatchResponse(final TokenSource tokenSource, final int method, final Map<String, String> headers, final String path, final JSONObject body, JSONObject response, final ResultCallback<JSONObject> callback) {
        log.debug("Handling response: error " + response.optInt("error", 0));
        // A missing error field counts as 0, which means success.
        int error = response.optInt("error", 0);
        String reason = response.optString("reason", null);

        if (error != 0) {
            if (error == 401 && tokenSource != null) {
                // Renew the token and retry the request.
                tokenSource.fetchToken(new ResultCallback<String>() {
                    @Override
                    public void onResult(String token) throws Exception {
                        // The retry passes a null TokenSource, so it cannot renew again; a second
                        // 401 falls to the ApiException branch.
                        makeRequest(null, token, method, headers, path, body, callback);
                    }

                    @Override
                    public void onError(Throwable e) {
                        log.error("Failed to renew token; escalating error... ", e);
                        dispatchError(callback, e);
                    }
                });
            } else {
                // Reports the path rather than the full URL, so neither the base URL nor the auth
                // value appears in the exception.
                dispatchError(callback, new ApiException(methodName(method), path, error, reason));
            }

            return;
        }

        try {
            // An exception thrown by the callback's onResult is redirected to its onError.
            callback.onResult(response);
        } catch (Exception e) {
            dispatchError(callback, e);
        }
    }

    /**
     * Maps Volley's Request.Method values 0 to 4 to names for logs and exceptions; any other value
     * gives (UNKNOWN).
     */
    private String methodName(int method) {
        switch (method) {
            case 0:
                return "GET";
            case 1:
                return "POST";
            case 2:
                return "PUT";
            case 3:
                return "DELETE";
            case 4:
                return "HEAD";
        }

        return "(UNKNOWN)";
    }

    private void makeRequest(final TokenSource tokenSource, String token, final int method, final Map<String, String> headers, final String path, final JSONObject body, final ResultCallback<JSONObject> callback) {
        final String url = baseUrl + path;
        String requestUrl = null;
        // An explicit token wins. Otherwise the source supplies its current one, and with neither
        // the request goes out without auth.
        if (token == null && tokenSource != null) {
            token = tokenSource.getToken();
        }
        if (token != null) {
            // For example, /restful/v2/peer?appkey=k gains &auth=T, while /restful/v2/peer/42
            // gains ?auth=T.
            boolean hasQueryString = path.indexOf('?') != -1;
            requestUrl = url + (hasQueryString ? "&" : "?") + "auth=" + token;
        } else {
            requestUrl = url;
        }

        // Writes into the caller's map, so PeerManager's static header map keeps this entry for
        // later requests.
        if (body != null && !headers.containsKey("Content-Type")) {
            headers.put("Content-Type", "application/json");
        }

        // Logs url, which excludes the auth value.
        log.warn("Making request: " + methodName(method) + " " + url);
        Request<JSONObject> request = new JsonObjectRequest(method, requestUrl, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject reply) {
                        dispatchResponse(tokenSource, method, headers, path, body, reply, callback);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            // Timeouts and missing connections are passed on as they are.
                            dispatchError(callback, error);
                        } else {
                            // Otherwise the underlying cause is passed on. Without one, a
                            // CallException carries the HTTP status, or -1 when no response
                            // arrived.
                            Throwable err = error.getCause();
                            if (err == null) {
                                NetworkResponse r = error.networkResponse;
                                int code = r != null ? r.statusCode : -1;
                                err = new CallException(methodName(method), url, code, error.getMessage());
                            }

                            dispatchError(callback, err);
                        }
                    }
                }) {
            /*
             * Send the caller's headers when any were given.
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers == null || headers.isEmpty() ? super.getHeaders() : headers;
            }
        };

        // 20 second timeout, no retries, backoff multiplier 1.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0F));
        this.queue.add(request);
    }

    protected void dispatchError(ResultCallback<?> callback, Throwable e) {
        try {
            callback.onError(e);
        } catch (Exception e1) {
            log.error("Failed to dispatch error. ", e1);
        }
    }

    public void get(TokenSource tokenSource, Map<String, String> headers, String uri, ResultCallback<JSONObject> callback) {
        makeRequest(tokenSource, null, Request.Method.GET, headers, uri, null, callback);
    }

    public void patch(TokenSource tokenSource, Map<String, String> headers, String uri, JSONObject body, ResultCallback<JSONObject> callback) {
        makeRequest(tokenSource, null, Request.Method.PATCH, headers, uri, body, callback);
    }

    public void post(TokenSource tokenSource, Map<String, String> headers, String uri, JSONObject body, ResultCallback<JSONObject> callback) {
        makeRequest(tokenSource, null, Request.Method.POST, headers, uri, body, callback);
    }

    public void put(TokenSource tokenSource, Map<String, String> headers, String uri, JSONObject body, ResultCallback<JSONObject> callback) {
        makeRequest(tokenSource, null, Request.Method.PUT, headers, uri, body, callback);
    }

    /**
     * Without a TokenSource no auth parameter is added, and a 401 in the reply becomes an
     * ApiException immediately.
     */
    public void putNoAuth(Map<String , String> headers, String uri, JSONObject body, ResultCallback<JSONObject> callback) {
        makeRequest(null, null, Request.Method.PUT, headers, uri, body, callback);
    }
}
