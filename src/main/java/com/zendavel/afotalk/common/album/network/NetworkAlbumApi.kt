package com.zendavel.afotalk.common.album.network

import com.zendavel.afotalk.data.remote.AlbumRepository

/**
 * The album API as the upload service reaches it: the one AlbumRepository, set up by
 * AlbumRepository.initialize.
 */
object NetworkAlbumApi {
    @JvmStatic
    fun getSingleton(): AlbumRepository = AlbumRepository.getInstance()
}
