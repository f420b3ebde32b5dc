/*
 * Checks that several parcelable model types come back unchanged after being written to and read
 * from an Android Parcel, and how the enum creators react to bad input. Every case goes through
 * parcel, which accepts any writer and any creator, or through roundTrip, which passes in the
 * value's own writeToParcel as the writer.
 */
package com.google.android.libraries.places.widget.model

import android.os.Parcel
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlacesModelsTest {
    /**
     * Runs write on a fresh Parcel and then reads one value back through creator. Recycling
     * happens in finally, so the Parcel goes back to the pool even when the creator throws, which
     * the assertThrows cases cause on purpose.
     */
    private fun <T> parcel(write: (Parcel) -> Unit, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        try {
            write(parcel)
            // Writing leaves the position at the end of the data, so reading has to start again
            // from zero.
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>) =
        parcel({ value.writeToParcel(it, 0) }, creator)

    @Test
    fun enumsRoundTripByNameAndRejectUnknownNames() {
        assertEquals(AttributionPosition.BOTTOM, roundTrip(AttributionPosition.BOTTOM, AttributionPosition.CREATOR))
        assertEquals(AutocompleteListDensity.COMPACT, roundTrip(AutocompleteListDensity.COMPACT, AutocompleteListDensity.CREATOR))
        assertEquals(MediaSize.LARGE, roundTrip(MediaSize.LARGE, MediaSize.CREATOR))
        assertEquals(Orientation.VERTICAL, roundTrip(Orientation.VERTICAL, Orientation.CREATOR))
        // A name that matches no constant is rejected with IllegalArgumentException, and a null
        // name is rejected with NullPointerException.
        assertThrows(IllegalArgumentException::class.java) { parcel({ it.writeString("DIAGONAL") }, Orientation.CREATOR) }
        assertThrows(NullPointerException::class.java) { parcel({ it.writeString(null) }, MediaSize.CREATOR) }
    }

    @Test
    fun iconAndCustomizationRoundTripWithNullsAndValues() {
        assertEquals(AutocompleteUiIcon(7), roundTrip(AutocompleteUiIcon(7), AutocompleteUiIcon.CREATOR))
        val full = AutocompleteUiCustomization(AutocompleteListDensity.COMPACT, "Search", AutocompleteUiIcon(3), "dark", 0xFF0000)
        assertEquals(full, roundTrip(full, AutocompleteUiCustomization.CREATOR))
        // Fields that are all null must also round trip, so each nullable field comes back as null
        // and the two objects compare equal.
        val empty = AutocompleteUiCustomization(null, null, null, null, null)
        assertEquals(empty, roundTrip(empty, AutocompleteUiCustomization.CREATOR))
    }
}
