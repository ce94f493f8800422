package com.zendavel.afotalk.album.data.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One photo or video of an album: thumbnailPath and path are its thumbnail and file urls, with
 * the tokens already in the query. Two media are equal when their fields are; selected is the
 * list's selection state and not part of that.
 */
data class Medium(
    val fileId: String,
    val albumId: String,
    val deviceId: String,
    val name: String,
    val thumbnailPath: String,
    val path: String,
    val video: Boolean,
    val updatedAt: String?,
    val createdAt: String?,
    val size: Long
) : Parcelable {
    var selected: Boolean = false

    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readString(),
        parcel.readLong()
    ) {
        selected = parcel.readInt() != 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fileId)
        parcel.writeString(albumId)
        parcel.writeString(deviceId)
        parcel.writeString(name)
        parcel.writeString(thumbnailPath)
        parcel.writeString(path)
        parcel.writeInt(if (video) 1 else 0)
        parcel.writeString(updatedAt)
        parcel.writeString(createdAt)
        parcel.writeLong(size)
        parcel.writeInt(if (selected) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Medium> {
        override fun createFromParcel(parcel: Parcel): Medium = Medium(parcel)

        override fun newArray(size: Int): Array<Medium?> = arrayOfNulls(size)
    }
}
