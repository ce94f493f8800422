/*
 * Adapts a Void completion into its owner's PeerManager callback. The device check-in that follows
 * re-registration therefore ends by delivering the owner's PeerManager or its error.
 */
package app.peer;

class ForwardCallback implements ResultCallback<Void> {
    final ReregisterCallback owner;

    ForwardCallback(ReregisterCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Void result) throws Exception {
        owner.callback.onResult(owner.peerManager);
    }

    @Override
    public void onError(Throwable e) throws Exception {
        owner.callback.onError(e);
    }
}
