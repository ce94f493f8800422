/*
 * Supplies the function for retryWhen: each upstream error becomes either a timer, whose emission
 * makes the source resubscribe, or an error that ends the stream. HTTP 400 ends it at once.
 */
package com.zendavel.afotalk.album.data.network.retrofit

import timber.log.Timber
import io.reactivex.Flowable
import io.reactivex.functions.Function

import java.util.concurrent.TimeUnit

import org.reactivestreams.Publisher

import retrofit2.HttpException

class RetryWithDelay(private val maxRetries: Int, private val delaySeconds: Int) :
    Function<Flowable<Throwable>, Publisher<Any>> {

    /**
     * Never reset, and a 400 skips the increment; with maxRetries 3 the first three other errors
     * get timers and the fourth is passed on.
     */
    private var retryCount = 0
    override fun apply(throwableFlowable: Flowable<Throwable>): Publisher<Any> {
        return throwableFlowable.flatMap(object : Function<Throwable, Publisher<out Any>> {
            override fun apply(throwable: Throwable): Publisher<out Any> {
                return when {
                    throwable is HttpException && throwable.code() == 400 -> Flowable.error(throwable)
                    ++retryCount <= maxRetries -> {
                        Timber.e("Retry count = $retryCount, Retry Reason = ${throwable.message}")
                        Flowable.timer(delaySeconds.toLong(), TimeUnit.SECONDS)
                    }
                    else -> Flowable.error(throwable)
                }
            }
        })
    }

}
