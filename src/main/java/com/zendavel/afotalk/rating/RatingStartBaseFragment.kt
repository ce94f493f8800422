/*
 * Sends the user's rating for each RTC event-log entry to a repository and, when asked, uploads
 * each entry's log file while an uploading dialog shows progress. sendRating starts one
 * createBlobRecord call per entry. Each success either counts toward done directly or starts a
 * FileUploadTask built by createUploadAsyncTask, whose finish listener counts toward done. The
 * fields progress, done and completed are shared by these callbacks, and the flow moves on when
 * done reaches the entry count. The dialog's dismiss listener cancels the upload tasks, deletes
 * the log files, and then either shows RatingEndFragment or finishes the activity, depending on
 * completed.
 */
package com.zendavel.afotalk.rating

import timber.log.Timber
import android.app.Activity
import android.content.DialogInterface
import android.os.Handler
import android.text.TextUtils
import androidx.fragment.app.Fragment
import com.zendavel.afotalk.R
import com.zendavel.afotalk.RepositoryProvider
import com.zendavel.afotalk.data.source.remote.models.BlobRecordData
import com.zendavel.afotalk.data.source.remote.models.BlobRecordResponse
import com.zendavel.afotalk.dialog.UploadingDialogFragment
import com.zendavel.afotalk.utils.FileUtils
import com.zendavel.videocall.data.RtcEventLogMetadata
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlin.math.ceil

open class RatingStartBaseFragment : Fragment() {
    
    /**
     * Entries to rate. While this is null, sendRating goes straight to the end page.
     */
    private var rtcEventLogMetadataList: ArrayList<RtcEventLogMetadata>? = null
    
    /**
     * Upload tasks started so far. The list is created on the first successful record that has
     * uploads enabled.
     */
    private var fileUploadTaskList: ArrayList<FileUploadTask>? = null
    
    /**
     * Assigned in sendRating only when logs are to be attached, then passed to every
     * createBlobRecord call of that round.
     */
    private var uploadingDialog: UploadingDialogFragment? = null
    
    /**
     * Holds the repository subscriptions so that onDestroyView can drop their pending results.
     */
    private val recordDisposables = CompositeDisposable()
    
    /**
     * Sum, in percent, of the shares of files that have finished uploading. The share of the file
     * in flight is added on top only for display.
     */
    private var progress = 0
    
    /**
     * Number of entries finished: records created without an upload, or uploads reported complete.
     * It is compared against the entry count.
     */
    private var done = 0
    /**
     * Set only when every upload has finished. The dialog's dismiss listener reads it to choose
     * between the end page and finishing the activity.
     */
    private var completed = false
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing the subscriptions here stops onSuccess or onError from running against a
        // destroyed view.
        recordDisposables.clear()
    }
    
    private fun cancelUploadAsyncTask() {
        Timber.d("cancelUploadAsyncTask")
        
        // A null or empty list does nothing. Otherwise each task gets cancel(true).
        fileUploadTaskList?.let{
            
            if (it.isNotEmpty()) {
                
                for (fileUploadAsyncTask in it) {
                    fileUploadAsyncTask.cancel(true)
                }
            }
        }
    }
    
    fun goToRatingEndPage() {
        Timber.d("goToRatingEndPage")
        
        val ratingStartEndFragment = RatingEndFragment()
        // fragmentManager!! throws if the fragment is no longer attached. The end fragment then
        // finishes the activity after its own delay.
        val manager = fragmentManager!!
        val mainTransaction = manager.beginTransaction()
        mainTransaction.replace(R.id.activity_rating_container, ratingStartEndFragment)
        mainTransaction.commit()
        
    }
    
    /**
     * Posts one entry's rating data on the io scheduler and handles the reply on the main thread.
     * count is the number of entries in this round. With createUploadTask false, a success only
     * counts toward done. With it true, a success starts that entry's file upload.
     */
    private fun createBlobRecord(activity: Activity,
                                 rtcEventLogMetadata: RtcEventLogMetadata,
                                 createUploadTask: Boolean,
                                 count: Int,
                                 uploadingDialog: UploadingDialogFragment?) {
        
        Timber.d("createBlobRecord")
        
        // Create Repository and get RecordId and UploadUrl from APIs
        val repository = RepositoryProvider.createRepository(activity.applicationContext)
        val blobRecordData = BlobRecordData(rtcEventLogMetadata)
        val blobRecordResponseSingle = repository.createBlobRecord(blobRecordData)
        blobRecordResponseSingle.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<BlobRecordResponse> {
                override fun onSubscribe(d: Disposable) {
                    recordDisposables.add(d)
                }
                
                override fun onSuccess(blobRecordResponse: BlobRecordResponse) {
                    
                    val blobRecord = blobRecordResponse.blobRecord
                    
                    Timber.d("RecordId: " + blobRecord.recordId)
                    Timber.d("UploadUrl: " + blobRecord.uploadUrl)
                    
                    // Start Upload Log Task
                    if (createUploadTask) {
                        
                        // The list is created on the first upload of the round, and later
                        // successes reuse it.
                        fileUploadTaskList?.let{
                        } ?: run {
                            fileUploadTaskList = ArrayList<FileUploadTask>()
                        }
                        
                        // An entry without a log path cannot be uploaded, so the dialog switches
                        // to the failure message with a close button. uploadingDialog!! holds
                        // because sendRating creates the dialog whenever createUploadTask is true.
                        if (!TextUtils.isEmpty(rtcEventLogMetadata.logFilePath)) {
                            
                            val fileUploadAsyncTask = createUploadAsyncTask(blobRecord.uploadUrl,
                                                                            rtcEventLogMetadata,
                                                                            count,
                                                                            uploadingDialog)
                            fileUploadAsyncTask.execute()
                            fileUploadTaskList!!.add(fileUploadAsyncTask)
                            
                            Timber.v("Report ID : " + rtcEventLogMetadata.reportId)
                            
                        } else {
                            
                            uploadingDialog!!.setMessage(getString(R.string.videocall_upload_failed))
                            uploadingDialog.showNormalButton(getString(R.string.videocall_close))
                        }
                        
                    } else {
                        
                        // Example: with 3 entries and no upload, the third success makes done
                        // equal 3. That success deletes the log files and opens the end page.
                        done++
                        
                        if (done == count) {
                            
                            FileUtils.removeLogFiles(activity)
                            goToRatingEndPage()
                        }
                    }
                }
                
                override fun onError(e: Throwable) {
                    
                    // When logs are not attached there is no dialog yet, so a new one is shown
                    // with the failure message and the method returns. Otherwise UploadError
                    // updates the existing dialog after 500 ms.
                    uploadingDialog ?: run {
                        
                        val dialogFragment = UploadingDialogFragment()
                        dialogFragment.setMessage(getString(R.string.videocall_upload_failed))
                        dialogFragment.showNormalButton(getString(R.string.videocall_close))
                        dialogFragment.show(fragmentManager!!, "UploadingDialogFragment")
                        return
                    }
                    Handler().postDelayed(UploadError(uploadingDialog), 500L)
                }
            })
    }
    
    /**
     * Builds the upload task for one entry's log file but does not start it; the caller executes
     * it. percentage is each file's share of the whole, so with count 4 every file is worth 0.25.
     */
    private fun createUploadAsyncTask(uploadUrl: String,
                                      rtcEventLogMetadata: RtcEventLogMetadata,
                                      count: Int,
                                      uploadingDialog: UploadingDialogFragment?): FileUploadTask {
        Timber.d("createUploadAsyncTask")
        
        val percentage = 1.0 / count
        
        val logFilePath = rtcEventLogMetadata.logFilePath
        val logFile = File(logFilePath)
        
        val ratingAsyncCallback = object : RatingAsyncCallback {
            
            fun uploadProgress(value: Int) {
                
                // Example with count 4 and progress 25: a report of 40 gives p = ceil(10.0) = 10
                // and shows 35. A report of 100 gives p = 25, shows 50 and raises progress to 50.
                val p = ceil(value * percentage).toInt()
                var percent = progress + p
                // Only a finished file adds its share to the overall progress
                if (value >= 100) {
                    progress += p
                }
                
                // Rounding up can push the total past 100. For example, count 3 gives ceil(33.33)
                // = 34 per file, so three finished files sum to 102, which is capped here.
                if (percent > 100) {
                    percent = 100
                }
                uploadingDialog!!.setMessage(getString(R.string.videocall_uploading, percent))
            }
            
            override fun onResult(obj: Any) {
                // Progress arrives as Any and is cast to Int, so a value of any other type throws.
                uploadProgress(obj as Int)
            }
            
            override fun onError(caught: Throwable) {
                uploadingDialog!!.setMessage(getString(R.string.videocall_upload_failed))
                uploadingDialog.showNormalButton(getString(R.string.videocall_close))
            }
        }
        
        val fileUploadTask = FileUploadTask(uploadUrl, logFile, ratingAsyncCallback).apply {
            setListener(object : FileUploadTask.UploadListener {
                override fun onUploadFinished(onComplete: Boolean) {
                    Timber.d("setUploadAsyncTaskListener onComplete : $onComplete")
                    // Only successful completions count. completed must be set before dismiss,
                    // because the dismiss listener reads it to choose the end page.
                    if (onComplete) {
                        done++
                        if (done == count) {
                            completed = true
                            uploadingDialog!!.dismiss()
                        }
                    }
                }
            })
        }
        return fileUploadTask
    }
    
    /**
     * Shows a new uploading dialog and returns it. However the dialog is dismissed, the listener
     * cancels the upload tasks and removes the log files, then shows the end page only if
     * completed is true.
     */
    private fun createUploadingDialog(activity: Activity): UploadingDialogFragment {
        Timber.d("UploadingDialogFragment")
        
        val ratingUploadingDialogFragment = UploadingDialogFragment()
        ratingUploadingDialogFragment.show(fragmentManager!!, "UploadingDialogFragment")
        ratingUploadingDialogFragment.setDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                
                cancelUploadAsyncTask()
                FileUtils.removeLogFiles(activity)
                
                if (completed) {
                    goToRatingEndPage()
                } else {
                    activity.finish()
                }
            }
        })
        return ratingUploadingDialogFragment
    }
    
    /**
     * Stamps the rating on every entry and starts one createBlobRecord per entry, with the list
     * size as the target for done. checked decides both whether log files are uploaded and whether
     * the uploading dialog appears. A null or empty list goes straight to the end page.
     */
    fun sendRating(activity: Activity, rating: Int, checked: Boolean) {
        Timber.d("send")
        
        completed = false
        
        rtcEventLogMetadataList?.let{
            
            when (0 < it.size) {
                
                true -> {
                    
                    if (checked) {
                        uploadingDialog = createUploadingDialog(activity)
                    }
                    
                    val size = it.size
                    
                    for (rtcEventLogMetadata in it) {
                        rtcEventLogMetadata.rating = rating
                        createBlobRecord(activity, rtcEventLogMetadata, checked, size, uploadingDialog)
                    }
                }
                
                else -> goToRatingEndPage()
            }
            
        }?: run {
            goToRatingEndPage()
        }
    }
    
    
    
    /**
     * Must be called before sendRating. The list reference itself is kept, so later changes to
     * that list are seen here.
     */
    fun setRtcEventLogMetadataList(rtcEventLogMetadataList: ArrayList<RtcEventLogMetadata>) {
        Timber.d("setRtcEventLogMetadataList")
        
        this.rtcEventLogMetadataList = rtcEventLogMetadataList
    }
    
    /**
     * Runnable posted by onError to switch an existing dialog to the failure message with a close
     * button.
     */
    internal inner class UploadError(private val dialog: UploadingDialogFragment) : Runnable {
        
        override fun run() {
            dialog.setMessage(getString(R.string.videocall_upload_failed))
            dialog.showNormalButton(getString(R.string.videocall_close))
        }
    }
}
