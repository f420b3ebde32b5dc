/*
 * Three media sizes, parcelled by constant name and rebuilt by MediaSizeCreator's valueOf lookup.
 */
package com.google.android.libraries.places.widget.model

import android.os.Parcelable

enum class MediaSize : NamedParcelable {
    SMALL, MEDIUM, LARGE;

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MediaSize> = MediaSizeCreator()
    }
}
