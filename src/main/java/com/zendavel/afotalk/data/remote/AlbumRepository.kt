/*
 * Forwards album and upload requests to two Retrofit services and returns each service's Single
 * unchanged. All configuration lives in the companion object, so every AlbumRepository, not only
 * the one from getInstance, uses the same services. The services stay null until initialize builds
 * them, and any method called before that fails on the !! with a NullPointerException. The three
 * resumable-upload calls also send the fixed uploadMode.
 */
package com.zendavel.afotalk.data.remote

import com.zendavel.afotalk.album.data.models.AccessControlMode
import com.zendavel.afotalk.album.data.models.BaseResponse
import com.zendavel.afotalk.album.data.models.ResponseAlbumFiles
import com.zendavel.afotalk.album.data.models.ResponseAlbumId
import com.zendavel.afotalk.album.data.models.ResponseAlbums
import com.zendavel.afotalk.album.data.models.ResponseFileId
import com.zendavel.afotalk.album.data.models.ResponseGetFileDownloadLink
import com.zendavel.afotalk.album.data.network.retrofit.AfobotAlbumService
import com.zendavel.afotalk.album.data.network.retrofit.AfobotDeviceTokenService
import com.zendavel.afotalk.album.data.network.retrofit.RetrofitClient

import io.reactivex.Single

import okhttp3.RequestBody

class AlbumRepository {
    /**
     * The literal true is always sent, so callers choose only the album and the body passed as
     * fileName.
     */
    fun createResumableAlbumFile(
        albumId: String,
        fileName: RequestBody
    ): Single<ResponseFileId> = albumService!!.createResumableAlbumFile(albumId, true, uploadMode, fileName)

    fun putResumableUploadFile(
        albumId: String,
        fileId: String,
        partNumber: String,
        photo: RequestBody
    ): Single<BaseResponse> =
        albumService!!.putResumableUploadFile(albumId, fileId, uploadMode, partNumber, photo)

    fun closeResumableUploadFile(
        albumId: String,
        fileId: String
    ): Single<BaseResponse> = albumService!!.closeResumableUploadFile(albumId, fileId, uploadMode)

    fun deleteAlbumFile(
        albumId: String,
        albumFileId: String
    ): Single<BaseResponse> = albumService!!.deleteAlbumFile(albumId, albumFileId)

    /**
     * A null albumId or dirId is forwarded as is, and nothing here checks offset or limit.
     */
    fun getAlbumFiles(
        albumId: String?,
        dirId: String?,
        offset: Int,
        limit: Int
    ): Single<ResponseAlbumFiles> = albumService!!.getAlbumFiles(albumId, dirId, offset, limit)

    fun getAlbumList(): Single<ResponseAlbums> = albumService!!.getAlbumList()

    fun searchAlbums(
        filename: String?,
        sort: String?,
        page: Int,
        count: Int
    ): Single<ResponseAlbums> = albumService!!.searchAlbums(filename, sort, page, count)


    /**
     * This is the only call routed through deviceTokenService, so it relies on the device token
     * given to initialize rather than on the API key.
     */
    fun createAlbum(mode: AccessControlMode?): Single<ResponseAlbumId> =
        deviceTokenService!!.createAlbum(mode)

    fun getFileDownloadLink(albumId: String, albumFileId: String): Single<ResponseGetFileDownloadLink> =
        albumService!!.getFileDownloadLink(albumId, albumFileId)

    companion object {
        private var albumService: AfobotAlbumService? = null
        private var deviceTokenService: AfobotDeviceTokenService? = null
        private val instance: AlbumRepository = AlbumRepository()
        // All three resumable calls send this value, and as a val it cannot change.
        private val uploadMode: String = "resumable"

        private var baseUrl: String? = null
        private var apiKey: String? = null
        private var accessToken: String? = null
        private var deviceToken: String? = null

        fun getInstance(): AlbumRepository {
            return instance
        }

        // Stores all four values and builds both services: albumService gets the API key,
        // deviceTokenService gets the device token, and both get the access token. Calling it
        // again replaces both services for every later call.
        fun initialize(
            baseUrl: String?,
            accessToken: String?,
            apiKey: String?,
            deviceToken: String?
        ) {
            this.baseUrl = baseUrl
            this.accessToken = accessToken
            this.apiKey = apiKey
            this.deviceToken = deviceToken

            albumService = RetrofitClient.createServiceWithApiKey(
                AfobotAlbumService::class.java,
                this.baseUrl,
                this.accessToken,
                this.apiKey
            )
            deviceTokenService = RetrofitClient.createServiceWithDeviceToken(
                AfobotDeviceTokenService::class.java,
                this.baseUrl,
                this.accessToken,
                this.deviceToken
            )
        }

        // Only the stored access token changes here. The services are not rebuilt, so they keep
        // whatever initialize passed them, and if initialize never ran every call still throws.
        fun initLegacy(accessToken: String?, deviceToken: String?) {
            this.accessToken = accessToken
            setLegacyToken(deviceToken)
        }

        // The legacy token is currently not stored.
        private fun setLegacyToken(deviceToken: String?) {
        }
    }
}
