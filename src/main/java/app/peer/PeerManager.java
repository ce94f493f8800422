/*
 * Manages this device's peer identity against the REST peer service: an RSA key pair and a
 * server-issued uid kept in private SharedPreferences, token-authenticated calls, device check-in
 * and binding of a value such as an email. connectPeer is the entry point: it stores the shared
 * request headers, then either registers a fresh key pair or confirms the stored peer with a GET,
 * where ReregisterCallback handles a 410. Each instance wires one SigningIdentity into both its
 * credentials field and its TokenProvider, so uid changes made by reregisterPeer are seen by the
 * token. All results arrive through ResultCallback, and exceptions thrown while dispatching an
 * error are logged.
 */
package app.peer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import app.metadata.ManifestMetadata;
import app.peer.util.Codec;
import app.peer.util.RequestBuilder;

public class PeerManager {
    static final Logger log = Logger.getLogger(PeerManager.class);

    protected Context context;
    protected SigningIdentity credentials;
    private TokenProvider tokenProvider;
    private RequestSender requester;

    /**
     * This field is static, so the map from the most recent connectPeer call is used by every
     * instance's requests. It stays null until connectPeer runs, and RequestSender may add a
     * Content-Type entry to it.
     */
    private static Map<String, String> headers = null;

    /**
     * The same SigningIdentity object backs credentials and the TokenProvider, so changes made
     * through either are visible to both.
     */
    protected PeerManager(Context context, SigningIdentity peer) {
        this.context = context;
        this.credentials = peer;

        tokenProvider = new TokenProvider(context, peer);
        requester = new RequestSender(context);
    }

    /**
     * Removes the stored uid, keys and token synchronously with commit. The next loadPeer then
     * returns null, and connectPeer registers a new key pair.
     */
    public static void clearInstance(Context context) {
        getPrefs(context).edit().clear().commit();
    }

    private static KeyPair generateKeyPair() throws Exception {
        // The public half is uploaded in its X.509 encoding and the private half is stored in its
        // PKCS#8 encoding, matching parsePublicKey and parsePrivateKey.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return gen.genKeyPair();
    }

    /**
     * Expects the PKCS#8 bytes that uploadKeys stored from getEncoded on the private key.
     */
    public static PrivateKey parsePrivateKey(byte[] pem) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pem);
        return KeyFactory.getInstance("RSA").generatePrivate(spec);
    }

    public static PublicKey parsePublicKey(byte[] der) throws NoSuchAlgorithmException, InvalidKeySpecException {
        X509EncodedKeySpec spec = new X509EncodedKeySpec(der);
        return KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    /**
     * Any exception from the callback's own onError is logged rather than thrown, so a failing
     * callback does not unwind into the caller.
     */
    protected static void notifyError(ResultCallback<?> callback, Throwable e) {
        try {
            callback.onError(e);
        } catch (Exception e2) {
            log.error("Failed to dispatch error. ", e2);
        }
    }

    public static void connectPeer(final Context context, Map<String, String> hlist, final ResultCallback<PeerManager> callback) {
        // Set before anything else so that both the registration PUT and the confirming GET carry
        // these headers.
        headers = hlist;
        try {
            final SigningIdentity peer = loadPeer(context);
            // With no stored peer, or with stored keys that failed to parse, a new key pair is
            // registered without a uid. Its result goes straight to the callback without a device
            // check-in.
            if (peer == null) {
                final KeyPair keyPair = generateKeyPair();
                log.debug("Register");
                uploadKeys(context, null, keyPair.getPrivate(), keyPair.getPublic(), new ResultCallback<String>() {
                    @Override
                    public void onResult(String uid) throws Exception {
                        PeerManager peerManager = new PeerManager(context, new SigningIdentity(uid, keyPair.getPrivate(), keyPair.getPublic()));
                        callback.onResult(peerManager);
                    }

                    @Override
                    public void onError(Throwable e) throws Exception {
                        callback.onError(e);
                    }
                });

            } else {
                // An existing peer is confirmed with a GET of its own record. ReregisterCallback
                // delivers this manager on success and re-registers on a 410.
                final PeerManager peerManager = new PeerManager(context, peer);

                RequestBuilder builder = RequestBuilder.forPath("/restful/v2/peer");

                builder.appendPath(peer.getUserId());

                peerManager.get(builder.build(), new ReregisterCallback(callback, peerManager));
            }
        } catch (Throwable e) {
            notifyError(callback, e);
        }
    }

    /**
     * Returns null when no uid is stored or when either key fails to decode or parse. The saved
     * token becomes the identity's alias, so requests can use it without fetching a new one.
     */
    public static SigningIdentity loadPeer(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String uid = prefs.getString("uid", null);
        if (uid == null)
            return null;

        try {
            String pemPrivateKey = prefs.getString("privateKey", null);
            PrivateKey privateKey = parsePrivateKey(Codec.decode(pemPrivateKey));
            String pemPublicKey = prefs.getString("publicKey", null);
            PublicKey publicKey = parsePublicKey(Codec.decode(pemPublicKey));
            SigningIdentity peer = new SigningIdentity(uid, privateKey, publicKey);
            peer.setAlias(prefs.getString("token", null));
            return peer;
        } catch (Exception e) {
            log.error("Failed to load peer. ", e);
            return null;
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("peer", Context.MODE_PRIVATE);
    }

    /**
     * uid is null for a first registration. org.json's put with a null value removes the key, so
     * the body then holds only the key field. The server's uid is stored only after the call
     * succeeds, together with both keys.
     */
    private static void uploadKeys(final Context context, final String uid, final PrivateKey privateKey, final PublicKey publicKey, final ResultCallback<String> callback) {
        try {
            final String pem = Codec.encode(publicKey.getEncoded());
            RequestSender sender = new RequestSender(context);

            JSONObject params = new JSONObject();
            params.put("uid", uid);
            params.put("key", pem);

            // The app key is read from manifest metadata and travels as a query parameter, because
            // this PUT goes through putNoAuth without any token.
            String appKey = ManifestMetadata.getInstance(context).getString("com.zendavel.qrtc.APP_KEY");
            RequestBuilder requestBuilder = RequestBuilder.forPath("/restful/v2/peer");
            requestBuilder.addParam("appkey", appKey);

            sender.putNoAuth(headers, requestBuilder.build(), params, new ResultCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject reply) throws Exception {
                    String uid = reply.getString("uid");
                    // apply writes asynchronously; the callback receives the uid at once without
                    // waiting for the write.
                    getPrefs(context).edit()
                            .putString("uid", uid)
                            .putString("privateKey", Codec.encode(privateKey.getEncoded()))
                            .putString("publicKey", pem)
                            .apply();

                    callback.onResult(uid);
                }

                @Override
                public void onError(Throwable e) throws Exception {
                    callback.onError(e);
                }
            });
        } catch (Throwable e) {
            notifyError(callback, e);
        }
    }

    final void reregisterPeer(final ResultCallback<Void> callback) {
        // Re-uploads the existing key pair under the current uid, then adopts whatever uid the
        // server returns. The TokenProvider also sees the new uid through the shared identity.
        uploadKeys(context, credentials.getUserId(), credentials.getPrivateKey(), credentials.getPublicKey(), new ResultCallback<String>() {
            @Override
            public void onResult(String uid) throws Exception {
                credentials.setUserId(uid);
                callback.onResult(null);
            }

            @Override
            public void onError(Throwable e) throws Exception {
                callback.onError(e);
            }
        });
    }

    /**
     * Checks the device in by POSTing its manufacturer, model, serial and push settings to its
     * peer record. oldtoken becomes the push token; ReregisterCallback passes an empty string
     * after re-registration.
     */
    public void registerDevice(String oldtoken, final ResultCallback<Void> callback) {
        log.debug("checkIn");
        try {
            JSONObject push = new JSONObject();
            push.put("type", Environment2.isDebug() ? "qcloud" : "fcm");
            push.put("token", oldtoken);

            JSONObject claims = new JSONObject();
            claims.put("brand", Build.MANUFACTURER);
            claims.put("model", Build.MODEL);
            claims.put("serial", Build.SERIAL);
            claims.put("push", push);
            claims.put("zone", "");

            RequestBuilder requestBuilder = RequestBuilder.forPath("/restful/v2/peer");
            requestBuilder.appendPath(credentials.getUserId());
            postRequest(requestBuilder.build(), claims, new ResultCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject response) throws Exception {
                    log.debug("on check in result " + response.toString());
                    callback.onResult(null);
                }

                @Override
                public void onError(Throwable e) throws Exception {
                    callback.onError(e);
                }
            });
        } catch (Throwable e) {
            notifyError(callback, e);
        }
    }

    /**
     * Posts a nonce to the binding endpoint and returns the bound value. A 401 ApiException can
     * only come from the retry RequestSender makes after renewing the token once, and here it is
     * reported as a null result rather than an error.
     */
    public void completeBinding(String nonce, final ResultCallback<String> callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("nonce", nonce);

            RequestBuilder builder = RequestBuilder.forPath("/restful/v2/peer");
            builder.appendPath(credentials.getUserId());
            builder.appendPath("binding");

            postRequest(builder.build(), params, new ResultCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject reply) throws Exception {
                    callback.onResult(reply.getString("value"));
                }

                @Override
                public void onError(Throwable e) throws Exception {
                    if (e instanceof ApiException && ((ApiException) e).getCode() == 401) {
                        callback.onResult(null);
                    } else {
                        callback.onError(e);
                    }
                }
            });
        } catch (Throwable e) {
            notifyError(callback, e);
        }
    }

    /**
     * Authenticated calls pass this instance's TokenProvider, so a 401 in a reply body triggers
     * one token renewal and retry inside RequestSender.
     */
    protected void get(String uri, ResultCallback<JSONObject> callback) {
        requester.get(tokenProvider, headers, uri, callback);
    }

    /**
     * Same as fetchBinding for this peer's own uid.
     */
    public void awaitBinding(final ResultCallback<FlaggedValue> callback) {
        fetchBinding(credentials.getUserId(), callback);
    }

    public SigningIdentity getCredentials() {
        return this.credentials;
    }

    protected void patchRequest(String uri, JSONObject body, ResultCallback<JSONObject> callback) {
        requester.patch(tokenProvider, headers, uri, body, callback);
    }

    protected void postRequest(String uri, JSONObject body, ResultCallback<JSONObject> callback) {
        requester.post(tokenProvider, headers, uri, body, callback);
    }

    protected void putRequest(String uri, JSONObject body, ResultCallback<JSONObject> callback) {
        requester.put(tokenProvider, headers, uri, body, callback);
    }

    /**
     * Yields null when the reply's value is missing or JSON null, and otherwise a FlaggedValue
     * carrying the verified flag. A missing verified field makes getBoolean throw; RequestSender
     * catches that exception and routes it to the onError below.
     */
    public void fetchBinding(String userId, final ResultCallback<FlaggedValue> callback) {
        try {
            RequestBuilder builder = RequestBuilder.forPath("/restful/v2/peer");
            builder.appendPath(userId);
            builder.appendPath("binding");

            get(builder.build(), new ResultCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject json) throws Exception {
                    //NOTE: optString returns "null" if the JSON value is null.
                    String value = json.isNull("value") ? null : json.optString("value", null);
                    if (value == null) {
                        callback.onResult(null);
                    } else {
                        callback.onResult(new FlaggedValue(value, json.getBoolean("verified")));
                    }
                }

                @Override
                public void onError(Throwable e) throws Exception {
                    callback.onError(e);
                }
            });
        } catch (Throwable e) {
            notifyError(callback, e);
        }
    }

    /**
     * PUTs the value together with the default locale's three-letter language code, for example
     * eng for an English locale. The reply body is ignored.
     */
    public void requestBinding(String email, ResultCallback<Void> callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("lang", Locale.getDefault().getISO3Language());
            params.put("value", email);

            RequestBuilder builder = RequestBuilder.forPath("/restful/v2/peer");

            builder.appendPath(credentials.getUserId());
            builder.appendPath("binding");
            putRequest(builder.build(), params, new ResultCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject reply) throws Exception {
                    callback.onResult(null);
                }

                @Override
                public void onError(Throwable e) throws Exception {
                    callback.onError(e);
                }
            });
        } catch (Throwable e) {
            notifyError(callback, e);
        }
    }

    /**
     * Builds the auth query value from the uid and the saved token. New tokens come from a
     * challenge: GET the token endpoint for a nonce, sign the nonce with the private key, then GET
     * again with the signature.
     */
    private class TokenProvider implements TokenSource {
        private Context context;
        private SigningIdentity peer;

        public TokenProvider(Context context, SigningIdentity peer) {
            this.context = context;
            this.peer = peer;
        }

        /**
         * Updates both the in-memory alias and the preferences, so later loadPeer calls reuse this
         * token.
         */
        private void saveToken(String token) {
            peer.setAlias(token);
            getPrefs(context).edit().putString("token", token).apply();
        }

        @Override
        public String getToken() {
            // For uid 42 and token abc this gives P42:abc.
            return "P" + peer.getUserId() + ":" + peer.getAlias();
        }

        @Override
        public void fetchToken(ResultCallback<String> callback) {
            RequestBuilder builder = RequestBuilder.forPath("/restful/v2/peer");
            builder.appendPath(peer.getUserId());
            builder.appendPath("token");

            get(builder.build(), new ResultCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject reply) throws Exception {
                    // The nonce is decoded with Codec and signed by the identity. The signature is
                    // re-encoded as a query parameter on the same builder, so the second URI is
                    // the first plus the signature.
                    byte[] nonce = Codec.decode(reply.getString("nonce"));
                    byte[] sig = peer.sign(nonce);
                    // Sign the server's nonce and request the token again with the signature.
                    builder.addParam("signature", Codec.encode(sig));
                    final String uri = builder.build();

                    get(uri, new ResultCallback<JSONObject>() {
                        @Override
                        public void onResult(JSONObject reply) {
                            // Errors are caught here because this onResult declares no exceptions.
                            try {
                                String token = reply.getString("token");
                                saveToken(token);
                                // The callback receives the full auth value from getToken, not the
                                // raw token, and RequestSender retries the request with it.
                                callback.onResult(getToken());
                            } catch (Throwable e) {
                                notifyError(callback, e);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            notifyError(callback, e);
                        }
                    });
                }

                @Override
                public void onError(Throwable e) throws Exception {
                    callback.onError(e);
                }
            });
        }
    }
}
