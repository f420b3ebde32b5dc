/*
 * Restores an AutocompleteListDensity from the parcel's next string, which must be the exact
 * constant name; a null string throws NullPointerException and an unknown name throws
 * IllegalArgumentException.
 */
package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A [Parcelable.Creator] for [AutocompleteListDensity].
 */
class AutocompleteListDensityCreator : Parcelable.Creator<AutocompleteListDensity> {
    override fun createFromParcel(parcel: Parcel): AutocompleteListDensity =
        AutocompleteListDensity.valueOf(parcel.readString()!!)

    override fun newArray(size: Int): Array<AutocompleteListDensity?> = arrayOfNulls(size)
}
