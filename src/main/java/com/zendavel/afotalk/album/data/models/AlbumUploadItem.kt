package com.zendavel.afotalk.album.data.models

/**
 * One file waiting in the upload queue, with the album it goes to.
 */
data class AlbumUploadItem(
    val album: ResultAlbum,
    val filePath: String
)
