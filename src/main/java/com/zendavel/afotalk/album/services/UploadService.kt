/*
 * Uploads queued files to albums one at a time from a background Android service, and reports
 * status and progress as EventObject posts on the default EventBus. For the head of the queue, the
 * chain runs checkQuotaAndUpload, then createResumableUpload (which may first compress an image
 * and always registers the file with its metadata), then uploadFile, which drives uploadChunk
 * through successive 5 MB parts and finally completeUpload. uploadNext advances the queue after a
 * file completes or errors and after most failed steps. The companion's queue and flag are shared
 * with callers, and every request is held in one CompositeDisposable that onDestroy disposes.
 */
package com.zendavel.afotalk.album.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import media.format.ImageMetadataExtractor
import media.format.MetadataExtractorFactory
import com.zendavel.afotalk.album.data.models.AlbumUploadItem
import com.zendavel.afotalk.album.data.models.EventObject
import com.zendavel.afotalk.album.data.models.ResultAlbum
import com.zendavel.afotalk.album.data.network.retrofit.ProgressRequestBody
import com.zendavel.afotalk.album.data.network.retrofit.RetryWithDelay
import com.zendavel.afotalk.album.ui.list.PhotoListPresenter
import com.zendavel.afotalk.core.common.event.EventMessages
import com.zendavel.afotalk.common.album.network.NetworkAlbumApi
import com.zendavel.afotalk.image.ImageCompressor
import com.squareup.moshi.Moshi
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import java.io.File
import java.io.RandomAccessFile
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.ArrayList
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import retrofit2.HttpException
import timber.log.Timber

/**
 * Queue and flag live in the companion, so callers can fill the queue and read the state without
 * binding; onBind returns null.
 */
class UploadService : Service() {
  companion object {
    /**
     * Index 0 is always the item in progress and only uploadNext removes items; the reference
     * cannot be reassigned from outside, but the list itself can be added to before the service is
     * started.
     */
    var uploadQueue = ArrayList<AlbumUploadItem>()
      private set
    /**
     * Set true in onStartCommand when work begins and cleared only in onDestroy; isRunning reports
     * it.
     */
    var isUploading: Boolean = false
      private set

    fun isRunning() = isUploading
  }

  private var uploadThread: Thread? = null
  private val tag = UploadService::class.java.simpleName
  /**
   * Every network call is retried through RetryWithDelay with maxRetries and retryDelay before its
   * error handler runs.
   */
  private val maxRetries = 10
  private val retryDelay = 30
  private val disposables = CompositeDisposable()

  override fun onBind(intent: Intent): IBinder? = null

  override fun onCreate() {
    super.onCreate()
  }

  override fun onDestroy() {
    // Disposing first stops pending request callbacks, so none of them calls uploadNext or posts
    // events after the service is gone.
    disposables.dispose()
    uploadThread?.also {
      if (it.isAlive) {
        it.interrupt()
      }
    }
    isUploading = false
    super.onDestroy()
  }

  /**
   * Only the queue head is started here; the thread just subscribes to the quota request, and
   * later steps run on RxJava schedulers and the main thread. With START_STICKY the system may
   * restart the service with a null intent, which is logged and then stopped.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent != null && uploadQueue.isNotEmpty()) {
      isUploading = true
      uploadThread = Thread(Runnable {
        uploadQueue[0].let {
          checkQuotaAndUpload(it.album, it.filePath)
        }
      })
      uploadThread?.start()
      EventMessages.getUploadStartMessage().let {
        EventBus.getDefault().post(EventObject().also { eventObject ->
          eventObject.message = it
        })
      }
    } else {
      if (intent == null) {
        Log.w(tag, "intent == null")
      }
      stopSelf()
    }
    return START_STICKY
  }

  /**
   * Called when an item ends, whether it succeeded or not: it drops the finished head, then
   * uploads the new head or posts the done message and stops. For example, queue [A, B] becomes
   * [B] and B starts; queue [B] becomes empty, so stopSelf leads to onDestroy.
   */
  private fun uploadNext() {
    if (uploadQueue.isNotEmpty()) uploadQueue.removeAt(0)
    if (uploadQueue.isNotEmpty()) {
      EventMessages.getNextUploadMessage().let {
        EventBus.getDefault().post(EventObject().also { eventObject ->
          eventObject.message = it
        })
      }
      uploadQueue[0].let {
        checkQuotaAndUpload(it.album, it.filePath!!)
      }
    } else {
      EventMessages.getUploadDoneMessage().let {
        EventBus.getDefault().post(EventObject().also { eventObject ->
          eventObject.message = it
        })
      }
      stopSelf()
    }
  }

  /**
   * Closes the resumable file after its last chunk. Success completes the emitter, which makes
   * uploadFile call uploadNext. On failure the emitter errors first, which also advances the
   * queue, and then the exception is mapped to an event; types and codes not matched give null and
   * post nothing.
   */
  private fun completeUpload(albumId: String, fileId: String, emitter: ObservableEmitter<Float>) {
    disposables.add(NetworkAlbumApi.getSingleton().closeResumableUploadFile(albumId, fileId)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .retryWhen(RetryWithDelay(maxRetries, retryDelay))
        .subscribe({
          Timber.d(tag, " message = ${it.message} ")
          emitter.onComplete()
        }, {
          emitter.tryOnError(it)
          when (it) {
            is SocketTimeoutException -> {
              EventMessages.getTimeoutMessage().let { s ->
                EventObject().also { e ->
                  e.message = s
                }
              }
            }
            is UnknownHostException -> {
              EventMessages.getNetworkErrorMessage().let { s ->
                EventObject().also { e ->
                  e.message = s
                }
              }
            }
            is HttpException -> {
              // 502 and 503 post the same message and differ only in extraMessage.
              when (it.code()) {
                503 -> {
                  EventMessages.getServiceUnavailableMessage().let { s ->
                    EventObject().also { e ->
                      e.message = s
                      e.extraMessage = "503"
                    }
                  }
                }
                502 -> {
                  EventMessages.getServiceUnavailableMessage().let { s ->
                    EventObject().also { e ->
                      e.message = s
                      e.extraMessage = "502"
                    }
                  }
                }
                400 -> {
                  Log.d(tag, it.response()?.message())
                  EventMessages.getRequestErrorMessage().let { s ->
                    EventObject().also { e ->
                      e.message = s
                    }
                  }
                }
                else -> null
              }
            }
            else -> null
          }?.also {
            EventBus.getDefault().post(it)
          }
        }))
  }

  /**
   * chunkIndex counts from 1. It reads one part, sends it, and from the success callback calls
   * itself for the next index, so parts go strictly one after another and the last one triggers
   * completeUpload.
   */
  private fun uploadChunk(albumId: String,
                          fileId: String,
                          chunkIndex: Int,
                          filePath: String, emitter: ObservableEmitter<Float>) {
    val randomAccessFile = RandomAccessFile(filePath, "r")
    // The file is sent in chunks of 5 MB.
    val chunkCount = Math.ceil(randomAccessFile.length() / 5242880.toDouble()).toInt()
    // With a single chunk the whole file is read into a buffer of its exact length and chunkIndex
    // plays no part in the read.
    val bytesRead = if (chunkCount > 1) {
      val bytes = ByteArray(5242880)
      randomAccessFile.seek((chunkIndex.toLong() - 1) * 5242880)
      val count = randomAccessFile.read(bytes, 0, 5242880)
      bytes.copyOf(count)
    } else {
      val bytes = ByteArray(randomAccessFile.length().toInt())
      randomAccessFile.read(bytes, 0, randomAccessFile.length().toInt())
      bytes
    }
    randomAccessFile.close()
    // Each chunk owns an equal share of the 0..1 progress range: with 3 chunks, partProgress is
    // about 0.333, and chunk 2 starts at an offset of 0.333, so halfway through it reports about
    // 0.5.
    val partProgress = 1.toFloat() / chunkCount
    val offsetProgress = (chunkIndex - 1) * partProgress
    val requestBody = UploadProgressListener(partProgress, emitter, offsetProgress).let {
      ProgressRequestBody(MediaType.parse("application/octet-stream")!!, bytesRead, it)
    }

    disposables.add(NetworkAlbumApi.getSingleton().putResumableUploadFile(albumId, fileId, chunkIndex.toString(), requestBody)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .retryWhen(RetryWithDelay(maxRetries, retryDelay))
        .subscribe({
          if (chunkIndex < chunkCount) {
            uploadChunk(albumId, fileId, chunkIndex + 1, filePath, emitter)
          } else {
            completeUpload(albumId, fileId, emitter)
          }
        }, {
          // A 400 is held back because its body decides whether it is fatal; any other error ends
          // the upload stream at once, and uploadFile then calls uploadNext.
          if (it !is HttpException || it.code() != 400) emitter.tryOnError(it)
          when (it) {
            is SocketTimeoutException -> EventMessages.getTimeoutMessage().let { s ->
              EventObject().also { e ->
                e.message = s
              }
            }
            is UnknownHostException -> EventMessages.getNetworkErrorMessage().let { s ->
              EventObject().also { e ->
                e.message = s
              }
            }
            is HttpException -> {
              when (it.code()) {
                400 -> {
                  // OkHttp's ResponseBody.string() can be read only once, so the text is kept in
                  // bodyString for both the JSON parse and the log below.
                  val bodyString = (it.response()?.errorBody() as ResponseBody).string()
                  // A 400 whose JSON body carries code 1000003 moves on to the next chunk, or closes
                  // the upload after the last one, instead of reporting. Any other code posts a
                  // request error here, so this branch yields null and nothing is posted twice.
                  when (JSONObject(bodyString).getInt("code")) {
                    1000003 -> if (chunkIndex < chunkCount) {
                      uploadChunk(albumId, fileId, chunkIndex + 1, filePath, emitter)
                    } else {
                      completeUpload(albumId, fileId, emitter)
                    }
                    else -> EventMessages.getRequestErrorMessage().let { s ->
                      EventObject().also { e ->
                        e.message = s
                      }
                    }.also { e ->
                      EventBus.getDefault().post(e)
                      // Only a 400 with a code other than 1000003 ends the stream, and only after
                      // its request-error event has been posted.
                      emitter.tryOnError(it)
                    }
                  }
                  Timber.d(bodyString)
                  // Yields null so the shared post below does nothing for any 400.
                  null
                }
                else -> null
              }
            }
            else -> null
          }?.also { o ->
            EventBus.getDefault().post(o)
          }
        }))
  }

  /**
   * Wraps the chunk chain in an Observable so that progress values reach ProgressConsumer. Both
   * the error and completion handlers call uploadNext, so the queue moves on whether or not the
   * file arrived.
   */
  private fun uploadFile(albumId: String, fileId: String, filePath: String) {
    Observable.create(ObservableOnSubscribe<Float> {
      try {
        uploadChunk(albumId, fileId, 1, filePath, it)
      } catch (e: Exception) {
        // Exceptions thrown while the first chunk is read, such as failing to open the file,
        // become stream errors instead of escaping the service.
        it.tryOnError(e)
      }
    })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(ProgressConsumer, {
          uploadNext()
        }, {
          uploadNext()
        }).also { disposables.add(it) }
  }

  private fun checkQuotaAndUpload(album: ResultAlbum, filePath: String) {
    // Looks up albums for PhotoListPresenter.getAlbumId(), sorted by "-created_at" with arguments
    // 0 and 5, and uses the first result's quota and albumId.
    disposables.add(NetworkAlbumApi.getSingleton().searchAlbums(PhotoListPresenter.getAlbumId(), "-created_at", 0, 5)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .retryWhen(RetryWithDelay(maxRetries, retryDelay))
        .subscribe({
          Log.d(tag, "checkAlbumQuota, response = $it")
          if (it.result!!.isNotEmpty()) {
            it.result!![0]!!.also { a ->
              if (a.quota!! - a.used!! > 0) {
                createResumableUpload(a.albumId, filePath)
              } else {
                EventBus.getDefault().post(EventMessages.getQuotaExceededMessage().let { s ->
                  EventObject().also { e ->
                    e.message = s
                  }
                })
                uploadNext()
              }
            }
          } else {
            // An empty search result skips the item without posting any event.
            uploadNext()
          }
        }, {
          // A generic request-error event is posted for every failure, so a timeout, an unknown
          // host or a 502/503 produces two events before the item is skipped.
          EventMessages.getRequestErrorMessage().let { s ->
            EventObject().also { e ->
              e.message = s
            }
          }.also { e ->
            EventBus.getDefault().post(e)
          }
          when (it) {
            is SocketTimeoutException -> EventMessages.getTimeoutMessage().let { s ->
              EventObject().also { e ->
                e.message = s
              }
            }
            is UnknownHostException -> EventMessages.getNetworkErrorMessage().let { s ->
              EventObject().also { e ->
                e.message = s
              }
            }
            is HttpException -> {
              when (it.code()) {
                503 -> {
                  EventMessages.getServiceUnavailableMessage().let { s ->
                    EventObject().also { e ->
                      e.message = s
                      e.extraMessage = "503"
                    }
                  }
                }
                502 -> {
                  EventMessages.getServiceUnavailableMessage().let { s ->
                    EventObject().also { e ->
                      e.message = s
                      e.extraMessage = "502"
                    }
                  }
                }
                400 -> {
                  Log.d(tag, "Check quota, response = ${it.response()}")
                  it.printStackTrace()
                  null
                }
                else -> null
              }
            }
            else -> null
          }?.also { o ->
            EventBus.getDefault().post(o)
          }
          uploadNext()
        }))
  }

  /**
   * If no extractor is produced, only a file-not-found event is posted; this branch does not call
   * uploadNext.
   */
  private fun createResumableUpload(albumId: String?, filePath: String) {
    val file = File(filePath)
    Log.d(tag, " file.length() = ${file.length() / 1024} KB")
    val extractor = MetadataExtractorFactory().createExtractor(applicationContext, file)
    if (extractor != null) {
      extractor.toMap().let { metadataMap ->
        if (extractor is ImageMetadataExtractor) {
          // Images larger than 2240 px on either side are resized before upload.
          if (metadataMap["width"] as Int > 2240 || metadataMap["height"] as Int > 2240) {
            // The compressed file goes through this method again, so its metadata is extracted
            // anew; the recursion ends only when an image's reported width and height are both at
            // most 2240, and the return keeps the original file from being registered.
            ImageCompressor.compressImage(this, File(filePath)).let {
              createResumableUpload(albumId, it.absolutePath)
            }
            return
          }
        }
        // Moshi serializes the metadata map as the JSON body of the create call, and the fileId it
        // returns is used for every chunk PUT and for the close.
        Moshi.Builder().build().adapter(Map::class.java).let {
          val requestBody = RequestBody.create(MediaType.parse("application/json"), it.toJson(metadataMap))
          disposables.add(NetworkAlbumApi
              .getSingleton()
              .createResumableAlbumFile(albumId!!, requestBody)
              .observeOn(AndroidSchedulers.mainThread())
              .subscribeOn(Schedulers.io())
              .retryWhen(RetryWithDelay(maxRetries, retryDelay))
              .subscribe({
                uploadFile(albumId, it.result?.fileId!!, filePath)
              }, {
                // Follows the same double-event pattern as the quota check and then skips the item
                // through uploadNext.
                EventMessages.getRequestErrorMessage().let { s ->
                  EventObject().also { e ->
                    e.message = s
                  }
                }.also { e ->
                  EventBus.getDefault().post(e)
                }
                when (it) {
                  is SocketTimeoutException -> EventMessages.getTimeoutMessage().let { s ->
                    EventObject().also { e ->
                      e.message = s
                    }
                  }
                  is UnknownHostException -> EventMessages.getNetworkErrorMessage().let { s ->
                    EventObject().also { e ->
                      e.message = s
                    }
                  }
                  is HttpException -> {
                    when (it.code()) {
                      503 -> {
                        EventMessages.getServiceUnavailableMessage().let { s ->
                          EventObject().also { e ->
                            e.message = s
                            e.extraMessage = "503"
                          }
                        }
                      }
                      502 -> {
                        EventMessages.getServiceUnavailableMessage().let { s ->
                          EventObject().also { e ->
                            e.message = s
                            e.extraMessage = "502"
                          }
                        }
                      }
                      400 -> {
                        Log.d(tag, "Create Resumable File ID, response = ${it.response()}")
                        it.printStackTrace()
                        null
                      }
                      else -> null
                    }
                  }
                  else -> null
                }?.also { o ->
                  EventBus.getDefault().post(o)
                }
                uploadNext()
              }))
        }
      }
    } else {
      EventBus.getDefault().post(EventMessages.getFileNotFoundMessage().let { s ->
        EventObject().also { e ->
          e.message = s
        }
      })
    }
  }

  /**
   * Maps one chunk's byte progress to overall progress as step * (bytesWritten / contentLength) +
   * offset; with 3 chunks, the last chunk fully written gives 0.333 * 1 + 0.667 = 1.0.
   */
  private class UploadProgressListener internal constructor(private val step: Float, private val emitter: ObservableEmitter<Float>, private val offset: Float) : ProgressRequestBody.ProgressListener {
    override fun onProgress(bytesWritten: Long, contentLength: Long) {
      emitter.onNext(step * (bytesWritten.toFloat() / contentLength) + offset)
    }
  }

  /**
   * Stateless, so a single instance serves every upload; values reach it on the main thread
   * because uploadFile observes there, and each value becomes an upload-progress event carrying
   * that fraction.
   */
  private object ProgressConsumer : Consumer<Float> {
    override fun accept(aFloat: Float) {
      EventMessages.getUploadProgressMessage().let {
        EventBus.getDefault().post(EventObject().also { e ->
          e.message = it
          e.progress = aFloat
        })
      }
    }
  }
}
