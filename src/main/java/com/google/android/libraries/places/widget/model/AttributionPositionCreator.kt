/*
 * Rebuilds an AttributionPosition by reading the enum constant's name string from the parcel and
 * resolving it with valueOf; a null or unknown name throws.
 */
package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A [Parcelable.Creator] for [AttributionPosition].
 */
class AttributionPositionCreator : Parcelable.Creator<AttributionPosition> {
    override fun createFromParcel(parcel: Parcel): AttributionPosition =
        AttributionPosition.valueOf(parcel.readString()!!)

    override fun newArray(size: Int): Array<AttributionPosition?> = arrayOfNulls(size)
}
