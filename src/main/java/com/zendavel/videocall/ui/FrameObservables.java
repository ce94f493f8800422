/*
 * Wraps a Quiet frame receiver in an RxJava Observable that emits each received data frame as its
 * own byte array. The receive loop blocks the subscribing thread until unsubscription, and
 * unsubscribing closes the receiver.
 */
package com.zendavel.videocall.ui;

import android.content.Context;

import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.quietmodem.Quiet.FrameReceiver;
import org.quietmodem.Quiet.FrameReceiverConfig;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

public class FrameObservables {

    public static Observable<byte[]> receiveFrames(final Context context, final String tag) {
        return Observable.create((Subscriber<? super byte[]> subscriber) -> {
            try {
                final FrameReceiverConfig frameConfig = new FrameReceiverConfig(context, tag);
                final FrameReceiver frameReceiver = new FrameReceiver(frameConfig);
                // Makes receive block with a timeout, so the loop wakes up periodically and
                // rechecks isUnsubscribed.
                frameReceiver.setBlocking(35, 0);

                // One 1024-byte buffer is reused for every receive, which is why each emission is
                // copied out at its received length.
                final byte[] frameBuffer = new byte[1024];

                subscriber.add(new Subscription() {
                    public boolean unsubscribed;

                    @Override
                    public boolean isUnsubscribed() {
                        return unsubscribed;
                    }

                    @Override
                    public void unsubscribe() {
                        // Closes the receiver before setting the flag, so the loop stops on its
                        // next isUnsubscribed check.
                        frameReceiver.close();
                        unsubscribed = true;
                    }
                });

                while (!subscriber.isUnsubscribed()) {
                    try {
                        final int length = (int) frameReceiver.receive(frameBuffer);
                        subscriber.onNext(Arrays.copyOf(frameBuffer, length));
                    } catch (final SocketTimeoutException ste) {
                        //ignore
                    }
                }
            } catch (final Exception exception) {
                // Any other failure, including config or receiver construction, ends the stream
                // with onError.
                subscriber.onError(exception);
            }
        });
    }
}
