/*
 * Holds the latest and popular string lists. Each has a phone list and an optional tablet list
 * under a "-ipad" key. Each property returns the tablet list only when MainApplication.isTablet()
 * is true and that list is non-null. The class is Parcelable and can be parsed from JSON with Gson
 * through from.
 */
package com.pelrerex.coolmath.models

import android.os.Parcel
import android.os.Parcelable
import com.pelrerex.coolmath.MainApplication
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class ListsModelIdiomAware(
		@SerializedName("latest-ipad") private val latest_tablet: List<String>?,
		@SerializedName("latest") private val latest_phone: List<String>,
		@SerializedName("popular-ipad") private val popular_tablet: List<String>?,
		@SerializedName("popular") private val popular_phone: List<String>)
	:
		Parcelable {

	val latest: List<String>
		get() {
			if (MainApplication.isTablet() && latest_tablet != null)
				return latest_tablet
			else
				return latest_phone
		}

	val popular: List<String>
		get() {
			if (MainApplication.isTablet() && popular_tablet != null)
				return popular_tablet
			else
				return popular_phone
		}

	override fun describeContents(): Int {
        return 0
    }

    /**
     * writeStringList marks a null list itself, so the tablet lists need no separate flag, and
     * createStringArrayList returns null for them when reading. The four writes must stay in
     * constructor order, because createFromParcel reads them positionally.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        dest.writeStringList(latest_tablet)
		dest.writeStringList(latest_phone)
		dest.writeStringList(popular_tablet)
		dest.writeStringList(popular_phone)
	}

	companion object {

		@JvmField
		val CREATOR = object : Parcelable.Creator<ListsModelIdiomAware> {
			override fun createFromParcel(source: Parcel): ListsModelIdiomAware = ListsModelIdiomAware(
					source.createStringArrayList(),
					source.createStringArrayList()!!,
					source.createStringArrayList(),
					source.createStringArrayList()!!
			)
			override fun newArray(size: Int): Array<ListsModelIdiomAware?> = arrayOfNulls(size)
		}

		fun from(string: String): ListsModelIdiomAware? {
			return try {
				val gson = Gson()
				gson.fromJson(string, ListsModelIdiomAware::class.java)
			} catch (e: Exception) {
				null
			}
		}
	}
}
