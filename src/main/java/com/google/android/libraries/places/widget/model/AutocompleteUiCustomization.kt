package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Look of the autocomplete list. Written in the order [AutocompleteUiCustomizationCreator] reads,
 * with a 0/1 flag before each nullable field that is not a string.
 */
data class AutocompleteUiCustomization(
    val listDensity: AutocompleteListDensity?,
    val hintText: String?,
    val listItemIcon: AutocompleteUiIcon?,
    val styleName: String?,
    val accentColor: Int?,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (listDensity != null) 1 else 0)
        listDensity?.writeToParcel(dest, flags)
        dest.writeString(hintText)
        dest.writeInt(if (listItemIcon != null) 1 else 0)
        listItemIcon?.writeToParcel(dest, flags)
        dest.writeString(styleName)
        dest.writeInt(if (accentColor != null) 1 else 0)
        accentColor?.let { dest.writeInt(it) }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AutocompleteUiCustomization> = AutocompleteUiCustomizationCreator()
    }
}
