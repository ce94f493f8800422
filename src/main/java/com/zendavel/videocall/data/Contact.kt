/*
 * Describes a contact as nine string fields plus its Avatars and makes it parcelable.
 * writeToParcel writes the strings in declaration order, followed by the nested avatars, and
 * CREATOR reads them back in the same order. A field added on one side must be added at the same
 * position on the other.
 */
package com.zendavel.videocall.data

import android.os.Parcel
import android.os.Parcelable

data class Contact(
    var id: String,
    var role: String,
    var displayName: String,
    var code: String,
    var status: String,
    var createdAt: String,
    var updatedAt: String,
    var deviceType: String,
    var modelName: String,
    var avatars: Avatars
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(role)
        dest.writeString(displayName)
        dest.writeString(code)
        dest.writeString(status)
        dest.writeString(createdAt)
        dest.writeString(updatedAt)
        dest.writeString(deviceType)
        dest.writeString(modelName)
        avatars.writeToParcel(dest, 0)
    }

    companion object CREATOR : Parcelable.Creator<Contact> {
        override fun createFromParcel(source: Parcel): Contact {
            // Avatars are read last because they were written last. Any null string read here
            // throws at the !!.
            return Contact(
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                Avatars.CREATOR.createFromParcel(source)
            )
        }

        override fun newArray(size: Int): Array<Contact?> {
            return arrayOfNulls(size)
        }
    }
}
