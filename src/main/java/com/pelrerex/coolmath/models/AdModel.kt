package com.pelrerex.coolmath.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Represents an ad model with placement details, ad unit ID, show-after value, and repeat interval.
 *
 * @property placementName The placement name of the ad.
 * @property adUnitId The ad unit ID associated with the ad.
 * @property showAfter The value after which the ad should be shown.
 * @property repeatEvery The repeat interval for displaying the ad.
 */
data class AdModel(
    @SerializedName("placement_name") val placementName: String,
    @SerializedName("ad_unit_id") val adUnitId: String,
    @SerializedName("show_after") val showAfter: Int,
    @SerializedName("repeat_every") val repeatEvery: Int
) : Parcelable {

    /**
     * Writes the ad data to a Parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        // Write order must match the read order in createFromParcel: the two strings first, then
        // the two ints.
        writeString(placementName)
        writeString(adUnitId)
        writeInt(showAfter)
        writeInt(repeatEvery)
    }

    override fun describeContents(): Int = 0

    companion object {
        /**
         * A Parcelable Creator to recreate an AdModel instance from a Parcel.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<AdModel> {
            // readString()!! throws if the parcel holds a null string at that position.
            override fun createFromParcel(parcelIn: Parcel) = with(parcelIn) {
                AdModel(
                    readString()!!,
                    readString()!!,
                    readInt(),
                    readInt(),
                )
            }

            override fun newArray(size: Int): Array<AdModel?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Converts a JSON string to an AdModel instance.
         */
        fun from(string: String): AdModel? {
            // Returns null on malformed JSON. Keys are matched by the @SerializedName names, such
            // as "placement_name", not by the property names.
            return try {
                Gson().fromJson(string, AdModel::class.java)
            } catch (ex: Exception) {
                null
            }
        }
    }
}
