/*
 * Holds three avatar image URLs, each with a matching etag, and lets them pass through a Parcel.
 * writeToParcel writes the six strings in a fixed order, and CREATOR reads them back in that same
 * order into the constructor.
 */
package com.zendavel.videocall.data

import android.os.Parcel
import android.os.Parcelable

data class AvatarData(var smallUrl: String,
                      var mediumUrl: String,
                      var iconUrl: String,
                      var smallEtag: String = "",
                      var mediumEtag: String = "",
                      var iconEtag: String = "") : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(smallUrl)
        dest.writeString(mediumUrl)
        dest.writeString(iconUrl)
        dest.writeString(smallEtag)
        dest.writeString(mediumEtag)
        dest.writeString(iconEtag)
    }

    companion object CREATOR : Parcelable.Creator<AvatarData> {
        override fun createFromParcel(source: Parcel): AvatarData {
            // Each read is positional, so it must match the write order. A null string in the
            // parcel fails the !! with an exception.
            return AvatarData(
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!)
        }

        override fun newArray(size: Int): Array<AvatarData?> {
            return arrayOfNulls(size)
        }
    }
}
