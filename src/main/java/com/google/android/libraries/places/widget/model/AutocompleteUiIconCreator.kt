/*
 * Rebuilds an AutocompleteUiIcon from a single int read from the parcel; newArray returns an
 * all-null array of the requested size.
 */
package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A [Parcelable.Creator] for [AutocompleteUiIcon].
 */
class AutocompleteUiIconCreator : Parcelable.Creator<AutocompleteUiIcon> {
    override fun createFromParcel(parcel: Parcel): AutocompleteUiIcon =
        AutocompleteUiIcon(
            parcel.readInt(),
        )

    override fun newArray(size: Int): Array<AutocompleteUiIcon?> = arrayOfNulls(size)
}
