package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

/**
 * An icon, held as one int, which [AutocompleteUiIconCreator] reads back.
 */
data class AutocompleteUiIcon(val value: Int) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(value)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AutocompleteUiIcon> = AutocompleteUiIconCreator()
    }
}
