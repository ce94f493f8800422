// Stand-in for androidx.room:room-rxjava2's RxRoom (no served version fits Room 2.2.5: 2.0.0 lacks
// createSingle): the one member the DAOs call.
package androidx.room;

import java.util.concurrent.Callable;

import io.reactivex.Single;

public class RxRoom {
    /** A Single that runs the query on each subscription, on the subscriber's scheduler. */
    public static <T> Single<T> createSingle(final Callable<T> callable) {
        return Single.create(emitter -> {
            try {
                emitter.onSuccess(callable.call());
            } catch (EmptyResultSetException e) {
                emitter.tryOnError(e);
            }
        });
    }
}
