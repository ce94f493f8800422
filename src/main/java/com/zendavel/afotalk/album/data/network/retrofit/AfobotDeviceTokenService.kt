/*
 * Declares one album-creation POST whose body is the serialized AccessControlMode; Retrofit
 * refuses a null body argument.
 */
package com.zendavel.afotalk.album.data.network.retrofit

import com.zendavel.afotalk.album.data.models.AccessControlMode
import com.zendavel.afotalk.album.data.models.ResponseAlbumId

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.POST

interface AfobotDeviceTokenService {
    @POST("v1.2/album")
    fun createAlbum(@Body accessControlMode: AccessControlMode?): Single<ResponseAlbumId>
}
