/*
 * Two orientations, HORIZONTAL and VERTICAL, parcelled by constant name and rebuilt by
 * OrientationCreator.
 */
package com.google.android.libraries.places.widget.model

import android.os.Parcelable

enum class Orientation : NamedParcelable {
    HORIZONTAL, VERTICAL;

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Orientation> = OrientationCreator()
    }
}
