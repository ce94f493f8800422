package com.zendavel.afotalk.album.data.models

/**
 * The media of one day in the album list; dateChecked is the day's select-all box.
 */
class MediaPerDay {
    var date: String = ""
    val media: ArrayList<Medium> = arrayListOf()
    var dateChecked: Boolean = false
}
