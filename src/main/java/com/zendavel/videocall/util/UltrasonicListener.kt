/*
 * Subscribes to the frames that FrameObservables.receiveFrames delivers, reading them on an IO
 * thread and passing each one, decoded as UTF-8 text, to onReceive on the main thread. start
 * cancels any previous subscription first, so only one is active, and stop cancels it.
 */
package com.zendavel.videocall.util

import android.content.Context
import com.zendavel.videocall.ui.FrameObservables
import timber.log.Timber
import java.nio.charset.Charset
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import rx.subscriptions.Subscriptions

class UltrasonicListener(private val context: Context, private val onReceive: (text: String) -> Unit) {
    /**
     * Starts empty so that stop or the first start can unsubscribe without a null check.
     */
    private var subscription = Subscriptions.empty()

    fun start() {
        Timber.d("start")
        subscription.unsubscribe()
        subscription = FrameObservables.receiveFrames(context, "ultrasonic-experimental")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<ByteArray> {
                    // Malformed bytes become replacement characters rather than causing a failure.
                    onReceive(String(it, Charset.forName("UTF-8")))
                }, ErrorLogger.instance)
    }

    fun stop() {
        Timber.d("stop")
        subscription.unsubscribe()
    }

    private class ErrorLogger<T> private constructor() : Action1<T> {
        companion object {
            val instance = ErrorLogger<Throwable>()
        }

        override fun call(e: T) {
            Timber.e(e.toString())
        }
    }
}
