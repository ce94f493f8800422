/*
 * Connects the album detail screen to AlbumRepository and the system DownloadManager. Building a
 * presenter initializes the shared repository with a fixed endpoint and the three tokens, so the
 * repository is set up before any method runs. deleteFile and fetchFileDownloadLink each start one
 * request on the io scheduler and deliver the result or the error to the attached view, cast to
 * DetailView, on the main thread. downloadFile does not use the repository: it queues the given
 * URL with the system DownloadManager and sends the user and device tokens as headers.
 */
package com.zendavel.afotalk.album.ui.detail

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import com.zendavel.afotalk.R
import com.zendavel.afotalk.album.data.models.BaseResponse
import com.zendavel.afotalk.album.data.models.ResponseGetFileDownloadLink
import com.zendavel.afotalk.data.remote.AlbumRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ViewPagerPresenter(private val afotalkDeviceToken: String, private val afobotDeviceToken: String, private val userAccessToken: String) : DetailBasePresenter() {
    private val tag = ViewPagerPresenter::class.java.simpleName


    /**
     * Each new presenter initializes the repository again with its own tokens.
     */
    init {
        init("https://album.api.example/", userAccessToken, afotalkDeviceToken, afobotDeviceToken)
    }

    companion object {
        fun init(endpoint: String, userAccessToken: String, afotalkDeviceToken: String, afobotDeviceToken: String) {
            AlbumRepository.initialize(endpoint, userAccessToken, afotalkDeviceToken, afobotDeviceToken)
        }
    }

    override fun deleteFile(albumId: String?, fileId: String?) {
        // A null albumId or fileId throws NullPointerException here, before any request is made.
        AlbumRepository.getInstance().deleteAlbumFile(albumId!!, fileId!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer<BaseResponse> { deleteResponse ->
                            Log.i(tag, "deleteResponse = " + deleteResponse.message)
                            (getView() as DetailView?)?.onDetailLoaded(deleteResponse, fileId)
                        }, Consumer<Throwable> { throwable ->
                            (getView() as DetailView?)?.onError(throwable)
                        })
    }

    override fun fetchFileDownloadLink(albumId: String?, fileId: String?) {
        Log.d(tag, "getFileDownloadLink()")
        AlbumRepository.getInstance().getFileDownloadLink(albumId!!, fileId!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer<ResponseGetFileDownloadLink> { response ->
                            Log.i(tag, "getFileDownloadLink = " + response?.result?.url)
                            (getView() as DetailView?)?.showDeviceName(response?.result?.url)
                        }, Consumer<Throwable> { throwable ->
                            (getView() as DetailView?)?.onError(throwable)
                        })
    }

    override fun downloadFile(url: String?, fileName: String?) {
        // If no view or context is present, the cast of null to the non-null DownloadManager type
        // throws before any request is built.
        val detailView = getView() as DetailView?
        val manager = detailView?.context?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadUri = Uri.parse(url)
        val request = DownloadManager.Request(downloadUri).apply {
            // The download goes straight to the URL, so it carries the same bearer token and
            // device token header.
            addRequestHeader("Authorization", "Bearer " + userAccessToken)
            addRequestHeader("X-QNAP-DEVICE-TOKEN", afotalkDeviceToken)

            val title = detailView?.context?.getString(R.string.app_name)
            setTitle(title)
            setDescription(fileName)
            setVisibleInDownloadsUi(true)
            // The file is saved under fileName in the public Downloads folder, and its
            // notification stays visible after completion.
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            allowScanningByMediaScanner()
        }
        manager.enqueue(request)
    }
}
