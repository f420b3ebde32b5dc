package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

/**
 * An enum parcelled by its constant name, which its creator reads back with valueOf.
 */
interface NamedParcelable : Parcelable {
    val name: String

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }
}
