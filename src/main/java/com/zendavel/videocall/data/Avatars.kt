/*
 * Pairs two AvatarData values, global and cn, for parceling. Each is written by AvatarData's own
 * writer and read back in the same order, global first.
 */
package com.zendavel.videocall.data

import android.os.Parcel
import android.os.Parcelable

data class Avatars(var global: AvatarData, var cn: AvatarData) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        global.writeToParcel(dest, 0)
        cn.writeToParcel(dest, 0)
    }

    companion object CREATOR : Parcelable.Creator<Avatars> {
        override fun createFromParcel(source: Parcel): Avatars {
            return Avatars(AvatarData.CREATOR.createFromParcel(source), AvatarData.CREATOR.createFromParcel(source))
        }

        override fun newArray(size: Int): Array<Avatars?> {
            return arrayOfNulls(size)
        }
    }
}
