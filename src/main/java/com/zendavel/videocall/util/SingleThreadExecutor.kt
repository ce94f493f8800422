/*
 * Runs commands one at a time on a single background thread, in the order they were submitted.
 */
package com.zendavel.videocall.util

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SingleThreadExecutor : Executor {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    override fun execute(command: Runnable) {
        executor.execute(command)
    }
}
