/*
 * WebSocket client for signaling messages. Public calls and library callbacks post their work to
 * the given Handler, so socket operations and listener calls run on that Handler's thread in
 * posting order. onOpen and onClose track whether sending is allowed. A close with code 1 or 404
 * reports rejection, and any other close reconnects to the last URI after 1000 ms. connect must be
 * called before any reconnect, since reconnecting reuses the stored URI.
 */
package com.zendavel.rtc.room;

import android.os.Handler;

import io.crossbar.autobahn.websocket.WebSocketConnection;
import io.crossbar.autobahn.websocket.exceptions.WebSocketException;
import io.crossbar.autobahn.websocket.interfaces.IWebSocketConnectionHandler;
import io.crossbar.autobahn.websocket.types.ConnectionResponse;
import io.crossbar.autobahn.websocket.types.WebSocketOptions;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

class SignalingClient implements IWebSocketConnectionHandler {

    private final static RtcLogger LOG = RtcLogger.getInstance(SignalingClient.class);

    private WebSocketConnection connection;

    private Handler         handler;
    private SignalingListener listener;

    private String  token;
    private boolean opened = false;
    private boolean reconnecting = false;

    private URI uri;

    public interface SignalingListener {

        void onRejected();

        void onReopened();

        void onMessage2(String message);
    }

    public SignalingClient(Handler handler, String token, SignalingListener listener) {
        this.handler = handler;
        this.token = token;
        this.listener = listener;
        connection = new WebSocketConnection();
    }

    public void disconnect() {
        // Delayed 250 ms so that messages already queued on the Handler, and any sent within that
        // window, go out before the close frame.
        handler.postDelayed(this::disconnectNow, 250);
    }

    //call on signaling worker thread, use Handler wrapper
    private void disconnectNow() {
        LOG.debug("disconnect");
        connection.sendClose();
    }

    public void send(String message) {
        // opened is checked on the calling thread and the connection state again on the Handler
        // thread. A message can therefore still be dropped without a log if the socket closes in
        // between.
        if (!opened) {
            LOG.error("SignalingChannel is not yet opened.");
            return;
        }
        handler.post(() -> this.sendText(message));
    }

    //call on signaling worker thread, use Handler wrapper
    private void sendText(String message) {
        if (connection.isConnected()) {
            connection.sendMessage(message);
        }
    }

    public void connect(URI uri) {
        this.uri = uri;
        handler.post(() -> this.connectSocket(uri));
    }

    //call on signaling worker thread, use Handler wrapper
    private void connectSocket(URI uri) {
        try {
            Map<String, String> headers = new HashMap<>();
            // The token is sent as a bearer Authorization header on every connect, including
            // reconnects.
            headers.put("Authorization", "Bearer " + token);
            headers.put("Origin", "https://signaling.example");

            WebSocketOptions options = new WebSocketOptions();
            options.setSocketConnectTimeout(20000);
            options.setAutoPingInterval(0);
            options.setAutoPingTimeout(0);

            connection.connect(uri.toString(), null, this, options, headers);
        } catch (WebSocketException e) {
            // Only logged: no retry is scheduled from here.
            LOG.errorWithTrace(e + "", e);
        }
    }

    @Override
    public void onOpen() {
        LOG.debug("onOpen");
        opened = true;
        //don't notify if it's reconnecting
        if (!reconnecting) {
            // As a result listener.onReopened is called only for an open not preceded by
            // scheduleReconnect. Clearing reconnecting afterwards lets a later open notify again.
            handler.post(this::notifyReopened);
        }
        reconnecting = false;
    }

    private void notifyReopened() {
        listener.onReopened();
    }


    @Override
    public void onClose(int code, String reason) {
        LOG.debug("onClose, " + code + ", " + reason);
        opened = false;
        // opened is cleared at once, so send() rejects new messages while the close is handled on
        // the Handler thread.
        handler.post(() -> this.handleClose(code));
    }

    //call on signaling worker thread, use Handler wrapper
    private void handleClose(int code) {
        switch (code) {
            case 1:
            case 404:
                // no reconnect for these close codes
                listener.onRejected();
                break;

            default:
                scheduleReconnect();
                break;
        }
    }

    private void scheduleReconnect() {
        // Set before the delayed connect so the onOpen that follows skips the reopen notification.
        reconnecting = true;
        handler.postDelayed(this::reconnect, 1000);
    }

    private void reconnect() {
        connect(uri);
    }

    @Override
    public void onMessage(String s) {

        // Posting keeps messages in arrival order and delivers them to the listener on the Handler
        // thread.
        handler.post(() -> this.dispatchMessage(s));
    }

    //call on signaling worker thread, use Handler wrapper
    private void dispatchMessage(String s) {
        listener.onMessage2(s);
    }

    @Override
    public void onMessage(byte[] bytes, boolean isBinary) {
        //Not used
    }

    @Override
    public void onPing() {
        //Not used
    }

    @Override
    public void onPing(byte[] bytes) {
        //Not used
    }

    @Override
    public void onPong() {
        //Not used
    }

    @Override
    public void onPong(byte[] bytes) {
        //Not used
    }

    @Override
    public void onConnect(ConnectionResponse connectionResponse) {
        //Not used
    }

    @Override
    public void setConnection(WebSocketConnection webSocketConnection) {
        //Not used
    }

}
