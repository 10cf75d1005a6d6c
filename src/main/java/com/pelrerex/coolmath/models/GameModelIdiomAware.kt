package com.pelrerex.coolmath.models

import android.os.Parcel
import android.os.Parcelable
import com.pelrerex.coolmath.MainApplication
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Holds a game entry parsed from JSON, where each of the 14 attributes comes as a pair: a nullable
 * tablet variant under the key ending in "-ipad" and a non-null phone variant under the plain key.
 * The constructor fields stay private, so callers read the resolved public properties below. Being
 * a data class, equals, hashCode and toString still cover all 28 private fields.
 */
data class GameModelIdiomAware(
        @SerializedName("base_path_url-ipad")
        private val base_path_url_tablet: String?,
        @SerializedName("base_path_url")
        private val base_path_url_phone: String,

        @SerializedName("force_new-ipad")
        private val force_new_tablet: Boolean?,
        @SerializedName("force_new")
        private val force_new_phone: Boolean,

        @SerializedName("game_url-ipad")
        private val game_url_tablet: String?,
        @SerializedName("game_url")
        private val game_url_phone: String,

        @SerializedName("gameid-ipad")
        private val gameid_tablet: String?,
        @SerializedName("gameid")
        private val gameid_phone: String,

        @SerializedName("hero-ipad")
        private val hero_tablet: Boolean?,
        @SerializedName("hero")
        private val hero_phone: Boolean,

        @SerializedName("hero_image_url-ipad")
        private val hero_image_url_tablet: String?,
        @SerializedName("hero_image_url")
        private val hero_image_url_phone: String,

        @SerializedName("hot-ipad")
        private val hot_tablet: Boolean?,
        @SerializedName("hot")
        private val hot_phone: Boolean,

        @SerializedName("instructions-ipad")
        private val instructions_tablet: String?,
        @SerializedName("instructions")
        private val instructions_phone: String,

        @SerializedName("last_modified-ipad")
        private val last_modified_tablet: String?,
        @SerializedName("last_modified")
        private val last_modified_phone: String,

        @SerializedName("name-ipad")
        private val name_tablet: String?,
        @SerializedName("name")
        private val name_phone: String,

        @SerializedName("requires_network-ipad")
        private val requires_network_tablet: Boolean?,
        @SerializedName("requires_network")
        private val requires_network_phone: Boolean,

        @SerializedName("screenshot_url-ipad")
        private val screenshot_url_tablet: String?,
        @SerializedName("screenshot_url")
        private val screenshot_url_phone: String,

        @SerializedName("summary-ipad")
        private val summary_tablet: String?,
        @SerializedName("summary")
        private val summary_phone: String,

        @SerializedName("thumbnail_url-ipad")
        private val thumbnail_url_tablet: String?,
        @SerializedName("thumbnail_url")
        private val thumbnail_url_phone: String
) : Parcelable {

    // Returns 0 because the parcel holds only strings and ints, with no file descriptors to flag.
    override fun describeContents(): Int {
        return 0
    }

    // Nullable booleans are written as a presence flag followed by the value
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Parcel data is a plain sequence with no keys, so the order of writes here must match the
        // order of reads in createFromParcel field by field. Nullable tablet strings can go
        // straight to writeString because it accepts null.
        parcel.writeString(base_path_url_tablet)
        parcel.writeString(base_path_url_phone)
        // A nullable boolean takes one int when null and two when set. For example,
        // force_new_tablet = false writes 1 then 0, while null writes only 0. The reader then
        // skips the second read.
        if (force_new_tablet != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (force_new_tablet) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        // Non-null phone booleans are always a single int, 1 for true and 0 for false.
        parcel.writeInt(if (force_new_phone) 1 else 0)
        parcel.writeString(game_url_tablet)
        parcel.writeString(game_url_phone)
        parcel.writeString(gameid_tablet)
        parcel.writeString(gameid_phone)
        if (hero_tablet != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (hero_tablet) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(if (hero_phone) 1 else 0)
        parcel.writeString(hero_image_url_tablet)
        parcel.writeString(hero_image_url_phone)
        if (hot_tablet != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (hot_tablet) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(if (hot_phone) 1 else 0)
        parcel.writeString(instructions_tablet)
        parcel.writeString(instructions_phone)
        parcel.writeString(last_modified_tablet)
        parcel.writeString(last_modified_phone)
        parcel.writeString(name_tablet)
        parcel.writeString(name_phone)
        if (requires_network_tablet != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (requires_network_tablet) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(if (requires_network_phone) 1 else 0)
        parcel.writeString(screenshot_url_tablet)
        parcel.writeString(screenshot_url_phone)
        parcel.writeString(summary_tablet)
        parcel.writeString(summary_phone)
        parcel.writeString(thumbnail_url_tablet)
        parcel.writeString(thumbnail_url_phone)
    }

    // On tablets the tablet value is used when present, otherwise the phone value
    val base_path_url: String
        get() = if (MainApplication.isTablet() && base_path_url_tablet != null) base_path_url_tablet else base_path_url_phone


    // Like every resolved property here, this one is recomputed on each read by calling
    // MainApplication.isTablet(), so nothing is cached on the instance.
    val force_new: Boolean
        get() = if (MainApplication.isTablet() && force_new_tablet != null) force_new_tablet else force_new_phone

    val game_url: String
        get() = if (MainApplication.isTablet() && game_url_tablet != null) game_url_tablet else game_url_phone

    val gameid: String
        get() = if (MainApplication.isTablet() && gameid_tablet != null) gameid_tablet else gameid_phone

    val hero: Boolean
        get() = if (MainApplication.isTablet() && hero_tablet != null) hero_tablet else hero_phone

    val hero_image_url: String
        get() = if (MainApplication.isTablet() && hero_image_url_tablet != null) hero_image_url_tablet else hero_image_url_phone


    // The choice depends on whether the tablet value is null, not on whether it is true. On a
    // tablet with hot_tablet = false and hot_phone = true, the result is false.
    val hot: Boolean
        get() = if (MainApplication.isTablet() && hot_tablet != null) hot_tablet else hot_phone

    val instructions: String
        get() = if (MainApplication.isTablet() && instructions_tablet != null) instructions_tablet else instructions_phone

    val last_modified: String
        get() = if (MainApplication.isTablet() && last_modified_tablet != null) last_modified_tablet else last_modified_phone


    val name: String
        get() = if (MainApplication.isTablet() && name_tablet != null) name_tablet else name_phone


    // When no "-ipad" key was supplied, a tablet falls back to the phone value. For example,
    // requires_network_tablet = null with requires_network_phone = true yields true on both device
    // types.
    val requires_network: Boolean
        get() = if (MainApplication.isTablet() && requires_network_tablet != null) requires_network_tablet else requires_network_phone


    val screenshot_url: String
        get() = if (MainApplication.isTablet() && screenshot_url_tablet != null) screenshot_url_tablet else screenshot_url_phone

    val summary: String
        get() = if (MainApplication.isTablet() && summary_tablet != null) summary_tablet else summary_phone

    val thumbnail_url: String
        get() = if (MainApplication.isTablet() && thumbnail_url_tablet != null) thumbnail_url_tablet else thumbnail_url_phone


    companion object {

        fun from(string: String): GameModelIdiomAware? {
            try {
                return Gson().fromJson(string, GameModelIdiomAware::class.java)
            } catch (e: Exception) {
                return null
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<GameModelIdiomAware> = object : Parcelable.Creator<GameModelIdiomAware> {
            // Kotlin evaluates constructor arguments left to right, so the reads happen in the
            // same order as the writes in writeToParcel. For each nullable boolean, the first int
            // is the presence flag; only when it is nonzero is a second int read as the value,
            // otherwise null is passed. The !! on each phone string throws a NullPointerException
            // if a null string is read at that position.
            override fun createFromParcel(parcel: Parcel) = GameModelIdiomAware(
                    parcel.readString(),
                    parcel.readString()!!,
                    if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString()!!,
                    if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readString()!!,
                    if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString()!!,
                    if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString()!!
            )

            // Returns an array of the requested size filled with nulls, for the framework to
            // populate when unparcelling arrays of this type.
            override fun newArray(size: Int): Array<GameModelIdiomAware?> {
                return arrayOfNulls(size)
            }
        }
    }

}
