// Stand-in for Quiet's FrameReceiver (org.quietmodem, not served): it listens for data sent as
// sound. This host has no microphone, so no frame ever arrives: receive() waits out its timeout.
package org.quietmodem.Quiet;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class FrameReceiver {
    private long timeoutMillis;
    private volatile boolean closed;

    public FrameReceiver(FrameReceiverConfig config) {
    }

    public void setBlocking(long seconds, long nanos) {
        timeoutMillis = seconds * 1000 + nanos / 1000000;
    }

    public long receive(byte[] frame) throws IOException {
        try {
            Thread.sleep(timeoutMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (closed) {
            throw new IOException("closed");
        }
        throw new SocketTimeoutException("no frame");
    }

    public void close() {
        closed = true;
    }
}
