/*
 * Holds one guide image slot and implements Parcelable so it can be written to an Android Parcel
 * and rebuilt from it. writeToParcel and CREATOR.createFromParcel must handle fields in the same
 * order, because a Parcel has no field names. Booleans are stored as the ints 1 or 0 and read back
 * by testing for nonzero.
 */
package kr.co.ixbetor.android.api

import android.os.Parcel
import android.os.Parcelable

data class MGuideInfo(
    val guide_id: Int,
    val id: Int,
    val image_sample: String,
    var image_watermark: String,
    val is_required: Boolean,
    var name: String,
    val sort: String,
    val description: String,
    var image_type: Int,
    var is_selected: Boolean = false,
    var url: String? = null,
    var image: String? = null,
    var isEdit: Boolean = false
):Parcelable{

    /**
     * Writes all thirteen constructor fields in declaration order; url and image may be null
     * because writeString accepts null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(guide_id)
        parcel.writeInt(id)
        parcel.writeString(image_sample)
        parcel.writeString(image_watermark)
        parcel.writeInt(if (is_required) 1 else 0)
        parcel.writeString(name)
        parcel.writeString(sort)
        parcel.writeString(description)
        parcel.writeInt(image_type)
        parcel.writeInt(if (is_selected) 1 else 0)
        parcel.writeString(url)
        parcel.writeString(image)
        parcel.writeInt(if (isEdit) 1 else 0)
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR because Android looks up a static field with that name to rebuild parcelled
     * objects.
     */
    companion object CREATOR : Parcelable.Creator<MGuideInfo> {
        override fun createFromParcel(parcel: Parcel): MGuideInfo {
            // Reads fields in the exact order they were written. The five non-null strings use !!,
            // so a null in any of them throws NullPointerException, while url and image stay
            // nullable.
            return MGuideInfo(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readInt() != 0
            )
        }

        /**
         * Returns a null-filled array of the requested size for the framework to fill.
         */
        override fun newArray(size: Int): Array<MGuideInfo?> {
            return arrayOfNulls(size)
        }
    }
}
