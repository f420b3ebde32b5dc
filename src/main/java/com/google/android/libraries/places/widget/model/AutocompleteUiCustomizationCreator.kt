/*
 * Rebuilds an AutocompleteUiCustomization by reading five values from the parcel, in the fixed
 * order in which they must have been written.
 */
package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A [Parcelable.Creator] for [AutocompleteUiCustomization].
 */
class AutocompleteUiCustomizationCreator : Parcelable.Creator<AutocompleteUiCustomization> {
    /**
     * Each non-string value is preceded by an int flag, and zero means null; for example, flags 0,
     * 1, 0 give a null density, a parsed icon and a null final int, while both strings are always
     * read.
     */
    override fun createFromParcel(parcel: Parcel): AutocompleteUiCustomization =
        AutocompleteUiCustomization(
            if (parcel.readInt() != 0) AutocompleteListDensity.CREATOR.createFromParcel(parcel)
            else null,
            parcel.readString(),
            if (parcel.readInt() != 0) AutocompleteUiIcon.CREATOR.createFromParcel(parcel)
            else null,
            parcel.readString(),
            if (parcel.readInt() != 0) parcel.readInt() else null,
        )

    override fun newArray(size: Int): Array<AutocompleteUiCustomization?> = arrayOfNulls(size)
}
