/*
 * Uploads one file to a URL with an HTTP PUT on an AsyncTask background thread, streaming it in
 * 4096-byte chunks and reporting progress as a percentage. doInBackground runs the private
 * uploadFile with a wrapper callback that turns each percentage into publishProgress, so
 * onProgressUpdate hands it to the progress callback on the main thread. Failures are not thrown;
 * they are stored in uploadError. onPostExecute then passes any stored error to the callback's
 * onError and afterwards tells the optional listener whether the upload succeeded. setListener
 * must run before the task completes, or the listener is not told.
 */
package com.zendavel.afotalk.rating

import timber.log.Timber
import android.os.AsyncTask
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.URL
import java.net.HttpURLConnection

class FileUploadTask(mUploadUrl: String, mUplpadFile: File, mProgressCb: RatingCallback<in Int>): AsyncTask<Void, Int, Boolean>() {
    private val uploadUrl: String
    private val uploadFile: File
    private val progressCallback: RatingCallback<in Int>

    private var listener: UploadListener? = null
    /**
     * Written on the background thread inside uploadFile and read in onPostExecute, which runs
     * after doInBackground has returned.
     */
    private var uploadError: Throwable? = null

    interface UploadListener {
        fun onUploadFinished(success: Boolean)
    }

    init {
        uploadUrl = mUploadUrl
        uploadFile = mUplpadFile
        progressCallback = mProgressCb
    }

    /**
     * Returns true when the whole file was written and the server answered 200. It also returns
     * true when uploadFile is null, because then no body is sent and no response code is checked.
     * It returns false on a non-200 reply or any exception, and records the reason in uploadError
     * first.
     */
    private fun uploadFile(uploadUrl: String, uploadFile: File?, progressCb: RatingCallback<Int>?): Boolean {
        var connection: HttpURLConnection? = null
        var mStream: FileInputStream? = null

        try {
            val url = URL(uploadUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.setRequestProperty("x-amz-server-side-encryption", ENCRYPTION_ALGORITHM)
            connection.setRequestProperty("connection", "keep-alive")
            connection.requestMethod = "PUT"
            connection.doOutput = true
            connection.doInput = true
            connection.useCaches = false
            connection.readTimeout = 5 * 1000
            // The body length is fixed before connect so the connection streams the file instead
            // of buffering it whole.
            if (uploadFile != null) connection.setFixedLengthStreamingMode(uploadFile.length())
            connection.connect()

            if (uploadFile != null) {
                val opStream = connection.getOutputStream()
                val postStream = DataOutputStream(opStream)
                mStream = FileInputStream(uploadFile)

                val fileSize = uploadFile.length()
                var uploadedBytes = 0
                val bufferSize = 4096
                val fileBuffer = ByteArray(bufferSize)
                var bytes = 0

                do {
                    bytes = mStream.read(fileBuffer)

                    if (bytes != -1) {
                        // Progress is uploadedBytes divided by fileSize times 100, truncated. For
                        // a 10000-byte file the reports are 40 (4096 bytes), 81 (8192 bytes) and
                        // 100 (10000 bytes).
                        uploadedBytes += bytes
                        postStream.write(fileBuffer, 0,bytes)
                        // Report progress as a percentage of the file size
                        progressCb?.onResult(((uploadedBytes.toDouble() / fileSize) * 100).toInt())
                    } else {
                        break
                    }
                } while (true)

                mStream.close()
                postStream.flush()
                postStream.close()

                // Reading responseCode waits for the server's reply after the body is closed, so
                // the 5-second read timeout applies here.
                val responseCode = connection.responseCode
                if (responseCode != 200) {
                    Timber.e("Upload response code: " + responseCode)
                    uploadError = Throwable("Upload response code: " + responseCode)
                    connection.disconnect()
                    return false
                }
            }
        } catch (e: Exception) {
            Timber.e("Upload file error.")
            // The wrapped cause is stored when the exception has one; otherwise the exception
            // itself is stored.
            uploadError = e.cause ?: e
            return false
        } finally {
            // Closes the file stream on the exception path as well, where the close inside the try
            // was never reached.
            mStream?.close()
            if (connection != null) {
                connection.disconnect()
            }
        }

        return true
    }

    override fun doInBackground(vararg params: Void?): Boolean {
        var res = uploadFile(uploadUrl, uploadFile, object : RatingCallback<Int> {
            override fun onResult(obj: Int) {
                onProgress(obj)
            }

            override fun onError(r: Throwable) {
                notifyError(progressCallback, r)
            }

            fun onProgress(value: Int) {
                publishProgress(value)
            }
        })

        return res
    }

    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun onPostExecute(result: Boolean?) {
        super.onPostExecute(result)
        // The error is reported before the listener is notified, so the callback sees the failure
        // reason first.
        uploadError?.let { notifyError(progressCallback, it) }
        listener?.onUploadFinished(result!!)
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)

        try {
            // Each publishProgress call carries a single value, so only values[0] is delivered.
            progressCallback.onResult(values[0]!!)
        } catch (e: Exception) {
            Timber.e("onProgressUpdate error.")
            notifyError(progressCallback, e.cause ?: e)
        }
    }

    /**
     * Catches exceptions thrown by the callback's own onError and only logs them, so reporting an
     * error cannot crash the task or the main thread.
     */
    protected fun notifyError(cb: RatingCallback<*>, caught: Throwable) {
        try {
            cb.onError(caught)
        } catch (e: Exception) {
            Timber.e("Failed to dispatch error.")
        }
    }

    companion object {
        private const val ENCRYPTION_ALGORITHM = "AES256"
    }

    fun setListener(listener: UploadListener) {
        this.listener = listener
    }
}
