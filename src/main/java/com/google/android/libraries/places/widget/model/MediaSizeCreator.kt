/*
 * Restores a MediaSize by passing the parcel's next string to valueOf; a null or unknown name
 * throws.
 */
package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A [Parcelable.Creator] for [MediaSize].
 */
class MediaSizeCreator : Parcelable.Creator<MediaSize> {
    override fun createFromParcel(parcel: Parcel): MediaSize =
        MediaSize.valueOf(parcel.readString()!!)

    override fun newArray(size: Int): Array<MediaSize?> = arrayOfNulls(size)
}
