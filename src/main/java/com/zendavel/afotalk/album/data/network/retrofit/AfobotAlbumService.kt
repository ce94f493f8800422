/*
 * Declares the Retrofit endpoints for albums and album files under the v1.2 path, each returning
 * an RxJava Single that emits one parsed response or an error once subscribed. Files go up either
 * in one multipart request or resumably, where createResumableAlbumFile starts the upload,
 * putResumableUploadFile sends numbered parts to a file id, and closeResumableUploadFile ends it.
 * All three resumable calls carry an upload_type query. downloadAlbumFile takes a whole URL rather
 * than a path, so any link obtained elsewhere can be fetched through the same client.
 */
package com.zendavel.afotalk.album.data.network.retrofit

import com.zendavel.afotalk.album.data.models.BaseResponse
import com.zendavel.afotalk.album.data.models.ResponseAlbumFiles
import com.zendavel.afotalk.album.data.models.ResponseAlbums
import com.zendavel.afotalk.album.data.models.ResponseCreateAlbumFileShare
import com.zendavel.afotalk.album.data.models.ResponseFileId
import com.zendavel.afotalk.album.data.models.ResponseFileThumbnailUrl
import com.zendavel.afotalk.album.data.models.ResponseGetFileDownloadLink

import io.reactivex.Single

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface AfobotAlbumService {

    /**
     * Same path as getAlbum but with no album_id query, so the server receives a bare list
     * request.
     */
    @GET("v1.2/album")
    fun getAlbumList(
    ): Single<ResponseAlbums>

    /**
     * offset and limit page through results; Retrofit leaves a null deviceId or sort out of the
     * query string entirely.
     */
    @GET("v1.2/album/search")
    fun searchAlbums(
        @Query("device_id") deviceId:String?,
        @Query("sort") sort:String?,
        @Query("offset") offset:Int,
        @Query("limit") limit:Int
    ): Single<ResponseAlbums>

    @GET("v1.2/album")
    fun getAlbum(
        @Query("album_id") albumId:String
    ): Single<ResponseAlbums>

    /**
     * albumId is nullable here, but Retrofit rejects a null path value with an exception when the
     * call is made.
     */
    @GET("v1.2/album/{album_id}/file")
    fun getAlbumFiles(
        @Path("album_id") albumId:String?,
        @Query("sort") sort:String?,
        @Query("offset") offset:Int,
        @Query("limit") limit:Int
    ): Single<ResponseAlbumFiles>

    /**
     * The name travels as its own form field, while bodyItems must already carry its own part
     * headers because no part name is given here.
     */
    @Multipart
    @POST("v1.2/album/{album_id}/file")
    fun createAlbumFile(
        @Path("album_id") albumId: String,
        @Query("transcode") transcode: Boolean,
        @Part("name") name: RequestBody,
        @Part bodyItems: MultipartBody.Part
    ): Single<ResponseFileId>

    /**
     * Starts a resumable upload on the same path as createAlbumFile, sending requestBody raw
     * instead of as multipart.
     */
    @POST("v1.2/album/{album_id}/file")
    fun createResumableAlbumFile(
        @Path("album_id") albumId: String,
        @Query("transcode") transcode: Boolean,
        @Query("upload_type") uploadType: String,
        @Body requestBody: RequestBody
    ): Single<ResponseFileId>

    /**
     * Each call sends one part, and partNumber is passed as a string query value; the fixed header
     * declares the bytes as octet-stream.
     */
    @Headers("Content-Type: application/octet-stream")
    @PUT("v1.2/album/{album_id}/file/{file_id}")
    fun putResumableUploadFile(
        @Path("album_id") albumId: String,
        @Path("file_id") fileId: String,
        @Query("upload_type") uploadType: String,
        @Query("part_number") partNumber: String,
        @Body requestBody: RequestBody
    ): Single<BaseResponse>

    /**
     * Same PUT path as the part upload but without part_number or a body; Retrofit sends an empty
     * body for a PUT that declares none.
     */
    @PUT("v1.2/album/{album_id}/file/{file_id}")
    fun closeResumableUploadFile(
        @Path("album_id") albumId: String,
        @Path("file_id") fileId: String,
        @Query("upload_type") uploadType: String
    ): Single<BaseResponse>

    @DELETE("v1.2/album/{album_id}/file/{album_file_id}")
    fun deleteAlbumFile(
        @Path("album_id") albumId: String,
        @Path("album_file_id") fileId: String
    ): Single<BaseResponse>

    /**
     * Only a BaseResponse comes back, so the link itself is read with getAlbumFileShare on the
     * same path.
     */
    @POST("v1.2/album/{album_id}/file/{album_file_id}/sharelink")
    fun createAlbumFileShare(
        @Path("album_id") albumId: String,
        @Path("album_file_id") fileId: String
    ): Single<BaseResponse>

    @GET("v1.2/album/{album_id}/file/{album_file_id}/sharelink")
    fun getAlbumFileShare(
        @Path("album_id") albumId: String,
        @Path("album_file_id") fileId: String
    ): Single<ResponseCreateAlbumFileShare>

    @GET("v1.2/album/{album_id}/file/{album_file_id}/thumbnaillink")
    fun getAlbumFileThumbnail(
        @Path("album_id") albumId: String,
        @Path("album_file_id") fileId: String
    ): Single<ResponseFileThumbnailUrl>

    @Streaming
    @GET
    fun downloadAlbumFile(@Url url: String): Single<ResponseBody>

    @GET("v1.2/album/{album_id}/file/{album_file_id}/downloadlink")
    fun getFileDownloadLink(
        @Path("album_id") albumId: String,
        @Path("album_file_id") fileId: String
    ): Single<ResponseGetFileDownloadLink>
}
