package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelled by constant name, which [zzf] reads back.
 */
enum class MediaSize : Parcelable {
    SMALL, MEDIUM, LARGE;

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MediaSize> = zzf()
    }
}
