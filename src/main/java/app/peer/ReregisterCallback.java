/*
 * Completes connectPeer for a stored peer. A successful GET of the peer record delivers the
 * PeerManager, and an ApiException with code 410 re-uploads the keys and then checks the device
 * in. Any other error passes through unchanged.
 */
package app.peer;

import org.json.JSONObject;

final class ReregisterCallback implements ResultCallback<JSONObject> {
    final ResultCallback callback;
    final PeerManager peerManager;

    ReregisterCallback(ResultCallback<PeerManager> callback, PeerManager peerManager) {
        this.callback = callback;
        this.peerManager = peerManager;
    }

    private void registerWithToken(String token) {
        peerManager.registerDevice(token, new ForwardCallback(this));
    }

    private void reregister() {
        PeerManager.log.warn("Peer deleted; re-registering...");
        peerManager.reregisterPeer(new ResultCallback<Void>() {
            @Override
            public void onResult(Void result) throws Exception {
                // The empty string becomes the push token in registerDevice; ForwardCallback then
                // delivers the PeerManager.
                registerWithToken("");
            }

            @Override
            public void onError(Throwable e) throws Exception {
                callback.onError(e);
            }
        });
    }

    @Override
    public void onResult(JSONObject reply) throws Exception {
        callback.onResult(peerManager);
    }

    @Override
    public void onError(Throwable e) throws Exception {
        if (e instanceof ApiException && ((ApiException)e).getCode() == 410) {
            reregister();
        } else {
            callback.onError(e);
        }
    }
}
