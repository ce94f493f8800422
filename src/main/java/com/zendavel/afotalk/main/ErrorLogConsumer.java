package com.zendavel.afotalk.main;

import e.c.c0.f_2;
import j.a.a;

/**
 * Consumer that logs the throwable it receives.
 * @param <T> unused type parameter
 */
final class ErrorLogConsumer<T> implements f_2<Throwable> {

    /**
     * T is unused, so one shared instance serves every caller.
     */
    public static final ErrorLogConsumer<Object> instance = new ErrorLogConsumer<>();

    @Override
    public void accept(final Throwable throwable) {

        a.g(throwable);
    }
}
