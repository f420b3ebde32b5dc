/*
 * Two attribution positions, TOP and BOTTOM, each parcelled by constant name and read back by
 * AttributionPositionCreator.
 */
package com.google.android.libraries.places.widget.model

import android.os.Parcelable

enum class AttributionPosition : NamedParcelable {
    TOP, BOTTOM;

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AttributionPosition> = AttributionPositionCreator()
    }
}
