package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelled by constant name, which [zza] reads back.
 */
enum class AttributionPosition : Parcelable {
    TOP, BOTTOM;

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AttributionPosition> = zza()
    }
}
