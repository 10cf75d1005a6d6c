/*
 * Holds one mini app game's id, name, URL and instructions, and lets it be passed between Android
 * components as a Parcelable or built from a JSON string with Gson.
 */
package com.pelrerex.coolmath.miniapps.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.Gson

data class MiniAppGame(
    val gameid: String,
    val name: String,
    val game_url: String,
    val instructions: String
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(gameid)
        writeString(name)
        writeString(game_url)
        writeString(instructions)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MiniAppGame> {
            // Reads the four strings in the same order that writeToParcel writes them, so
            // reordering one side without the other would swap field values.
            override fun createFromParcel(parcelIn: Parcel): MiniAppGame = with(parcelIn) {
                MiniAppGame(
                    readString()!!,
                    readString()!!,
                    readString()!!,
                    readString()!!,
                )
            }

            override fun newArray(size: Int): Array<MiniAppGame?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Returns null instead of throwing when Gson fails to parse the input.
         */
        fun fromJson(json: String): MiniAppGame? {
            return try {
                Gson().fromJson(json, MiniAppGame::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }
}
