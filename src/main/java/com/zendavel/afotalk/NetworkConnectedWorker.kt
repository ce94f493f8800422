/*
 * Background job that starts BindingService when WorkManager runs it and reports success straight
 * away, so WorkManager never retries the request.
 */
package com.zendavel.afotalk

import timber.log.Timber
import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zendavel.afotalk.receiver.BindingService

class NetworkConnectedWorker(private val context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    override fun doWork(): Result {
        Timber.d("doWork")
        BindingService.start(context)
        return Result.success()
    }
}
