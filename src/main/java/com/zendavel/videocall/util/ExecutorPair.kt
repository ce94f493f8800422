/*
 * Pairs a background executor for disk work with one that runs on the main thread, and by default
 * each pair gets its own worker thread.
 */
package com.zendavel.videocall.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * An executor pair.
 */
@Suppress("unused")
class ExecutorPair(
    val diskIO: Executor = SingleThreadExecutor(),
    val mainThread: Executor = MainThreadExecutor()
) {

    private class MainThreadExecutor : Executor {
        private val handler = Handler(Looper.getMainLooper())

        /**
         * Posting queues the command on the main looper, so it runs later even when called from
         * the main thread.
         */
        override fun execute(command: Runnable) {
            handler.post(command)
        }
    }

}
