package com.zendavel.afotalk.main;

import io.reactivex.functions.Consumer;
import timber.log.Timber;

/**
 * Consumer that logs the throwable it receives.
 * @param <T> unused type parameter
 */
final class ErrorDebugConsumer<T> implements Consumer<Throwable> {

    /**
     * T is unused, so one shared instance serves every caller.
     */
    public static final ErrorDebugConsumer<Object> instance = new ErrorDebugConsumer<>();

    @Override
    public void accept(final Throwable throwable) {

        Timber.e(throwable);
    }
}
