package com.zendavel.afotalk.album.ui.list

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.zendavel.afotalk.R
import com.zendavel.afotalk.RepositoryProvider
import com.zendavel.afotalk.album.data.models.AccessControlMode
import com.zendavel.afotalk.album.data.models.Medium
import com.zendavel.afotalk.data.remote.APIError
import com.zendavel.afotalk.data.remote.AlbumRepository
import com.zendavel.afotalk.fcm.MyFirebaseMessagingService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import timber.log.Timber
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Drives PhotoListActivity: the robot's album (made on first use), its files page by page, its
 * quota, deleting and downloading files, and a reload when the robot adds a file. Album calls go
 * through AlbumRepository with the user's access token and this phone's device token; making the
 * album takes the robot's device token.
 */
class PhotoListPresenter(
    private val afotalkDeviceToken: String,
    afobotDeviceToken: String,
    private val afobotDeviceId: String,
    private val userAccessToken: String,
    private val afobotDisplayName: String
) : AlbumListBasePresenter() {

    private val disposables = CompositeDisposable()
    private var uploadEvents: Disposable? = null

    private val albumView: AlbumListView?
        get() = getView() as AlbumListView?

    init {
        AlbumRepository.initialize(ENDPOINT, userAccessToken, afotalkDeviceToken, afobotDeviceToken)
        albumDeviceId = afobotDeviceId
    }

    override fun detachView() {
        disposables.clear()
        super.detachView()
    }

    /**
     * Looks up the robot's admin among the stored members; the view lets the admin delete every
     * file. Nothing is shown when none is stored.
     */
    fun getDeviceId(deviceId: String) {
        val context = albumView?.context?.applicationContext ?: return
        disposables.add(RepositoryProvider.createRepository(context).getAfobotAdminInfo(deviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ albumView?.showAlbumInfo(it) }, { Timber.w("No admin stored for $deviceId") }))
    }

    /**
     * Makes the robot's album. A robot has one: when it has it already, the server refuses (400)
     * and the robot's albums are shown instead.
     */
    fun createAlbum(deviceId: String) {
        disposables.add(AlbumRepository.getInstance().createAlbum(AccessControlMode(ACCESS_CONTROL_MODE))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ albumView?.showAlbumId(it.result) }, { e ->
                if (e is HttpException && e.code() == 400) {
                    searchAlbums(deviceId)
                } else {
                    onError(e)
                }
            }))
    }

    private fun searchAlbums(deviceId: String) {
        disposables.add(AlbumRepository.getInstance().searchAlbums(deviceId, SORT, 0, SEARCH_LIMIT)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ albumView?.showAlbumsPage(it.result ?: emptyList()) }, { onError(it) }))
    }

    fun loadAlbumFiles(albumId: String?, sort: String?, offset: Int, limit: Int) {
        disposables.add(AlbumRepository.getInstance().getAlbumFiles(albumId, sort, offset, limit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ albumView?.showFiles(it.result) }, { onError(it) }))
    }

    /**
     * Reads the album's quota and use: the robot's albums are searched and this one handed to the
     * view, which queues uploads against it.
     */
    fun checkAlbumQuota(albumId: String) {
        disposables.add(AlbumRepository.getInstance().searchAlbums(afobotDeviceId, SORT, 0, SEARCH_LIMIT)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ albums ->
                albumView?.showAlbums(albums.result.orEmpty().filter { it.albumId == albumId })
            }, { onError(it) }))
    }

    /**
     * Removes media[index] and then the rest, one after another. A file that could not be
     * removed is reported and leaves the selection to be cleared; hideProgress ends the run.
     */
    fun addFileToAlbum(albumId: String, media: List<Medium>, index: Int) {
        if (index >= media.size) {
            albumView?.hideProgress()
            return
        }
        disposables.add(AlbumRepository.getInstance().deleteAlbumFile(albumId, media[index].fileId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ addFileToAlbum(albumId, media, index + 1) }, { e ->
                albumView?.setRefreshing(false)
                onError(e)
                addFileToAlbum(albumId, media, index + 1)
            }))
    }

    /**
     * Hands each file's download link to the system DownloadManager, which saves it under
     * Downloads with the file's name. The bearer and device tokens travel as request headers,
     * since DownloadManager makes the request itself.
     */
    fun downloadFiles(albumId: String, media: List<Medium>) {
        val context = albumView?.context ?: return
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        disposables.add(Observable.fromIterable(media)
            .concatMapSingle { medium ->
                AlbumRepository.getInstance().getFileDownloadLink(albumId, medium.fileId).map { medium.name to it.result?.url }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (name, url) ->
                manager.enqueue(DownloadManager.Request(Uri.parse(url)).apply {
                    addRequestHeader("Authorization", "Bearer $userAccessToken")
                    addRequestHeader("X-QNAP-DEVICE-TOKEN", afotalkDeviceToken)
                    setTitle(afobotDisplayName)
                    setDescription(name)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                })
            }, { onError(it) }, { albumView?.setRefreshing(true) }))
    }

    /**
     * While subscribed, a file the robot adds to the album (its FCM push) reloads the list.
     */
    fun subscribeUploadEvents() {
        uploadEvents?.dispose()
        uploadEvents = MyFirebaseMessagingService.getAlbumSubject()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { albumView?.showEmptyState() }
    }

    fun unsubscribeUploadEvents() {
        uploadEvents?.dispose()
        uploadEvents = null
    }

    /**
     * No network shows the no-network dialog, a timeout a warning. A 400 carries the server's
     * code: 1020003 (signed in on another device) asks to sign in again, any other code is shown
     * and handed to the view, which closes on some. Other failures just end the loading.
     */
    private fun onError(e: Throwable) {
        val view = albumView ?: return
        Timber.w(e)
        view.showRetry()
        when (e) {
            is UnknownHostException -> view.showError(e.toString())
            is SocketTimeoutException -> view.showWarning(e.toString())
            is HttpException -> {
                val error = if (e.code() == 400) apiError(e) else null
                when (error?.code) {
                    null -> view.showTitle(view.context.getString(R.string.server_error_please_try_again_later, e.code()))
                    1020003 -> view.showLoading()
                    else -> {
                        view.showTitle("(${error.code}) ${error.message}")
                        view.showItemCount(error.code)
                    }
                }
            }
        }
    }

    private fun apiError(e: HttpException): APIError? = try {
        Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(APIError::class.java)
            .fromJson(e.response()?.errorBody()?.string() ?: "")
    } catch (ioe: Exception) {
        null
    }

    companion object {
        private const val ENDPOINT = "https://album.api.example/"
        private const val ACCESS_CONTROL_MODE = "private"
        private const val SORT = "-created_at"
        private const val SEARCH_LIMIT = 5

        /** The robot whose album is open: the album is searched by its device id. */
        private var albumDeviceId: String? = null

        @JvmStatic
        fun getAlbumId(): String? = albumDeviceId
    }
}
