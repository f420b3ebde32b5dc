/*
 * Restores an Orientation from the constant name stored as the parcel's next string; a null or
 * unrecognized name throws.
 */
package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A [Parcelable.Creator] for [Orientation].
 */
class OrientationCreator : Parcelable.Creator<Orientation> {
    override fun createFromParcel(parcel: Parcel): Orientation =
        Orientation.valueOf(parcel.readString()!!)

    override fun newArray(size: Int): Array<Orientation?> = arrayOfNulls(size)
}
