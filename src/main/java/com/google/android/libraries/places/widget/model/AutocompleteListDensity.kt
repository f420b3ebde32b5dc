/*
 * Two list densities, parcelled by constant name; AutocompleteListDensityCreator rebuilds them
 * with valueOf, throwing on unknown names.
 */
package com.google.android.libraries.places.widget.model

import android.os.Parcelable

enum class AutocompleteListDensity : NamedParcelable {
    COMFORTABLE, COMPACT;

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AutocompleteListDensity> = AutocompleteListDensityCreator()
    }
}
