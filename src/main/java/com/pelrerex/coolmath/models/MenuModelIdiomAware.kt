/*
 * Holds one menu entry parsed from JSON, with required phone values and optional tablet-specific
 * counterparts read from keys that carry a tablet suffix. The public getters decide at every
 * access: on a tablet they return the tablet value when it is present, and otherwise they return
 * the phone value. The class implements Parcelable so entries can be passed between Android
 * components. writeToParcel and CREATOR must keep the same field order and flag layout. The from
 * method parses a JSON string with Gson.
 */
package com.pelrerex.coolmath.models

import android.os.Parcel
import android.os.Parcelable
import com.pelrerex.coolmath.MainApplication
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * The phone fields have non-null types except name_page_phone. Every tablet field is nullable so
 * that its key may be absent from the JSON.
 */
data class MenuModelIdiomAware(@SerializedName("content_type-ipad") private val content_type_tablet: MenuContentType?,
   @SerializedName("content_type") private val content_type_phone: MenuContentType,
   @SerializedName("icon_name-ipad") private val icon_name_tablet: String?,
   @SerializedName("icon_name") private val icon_name_phone: String,
   @SerializedName("icon_url-ipad") private val icon_url_tablet: String?,
   @SerializedName("icon_url") private val icon_url_phone: String,
   @SerializedName("items-ipad") private val items_tablet: List<String>?,
   @SerializedName("items") private val items_phone: List<String>,
   @SerializedName("name_menu-ipad") private val name_menu_tablet: String?,
   @SerializedName("name_menu") private val name_menu_phone: String,
   @SerializedName("name_page-ipad") private val name_page_tablet: String?,
   @SerializedName("name_page") private val name_page_phone: String?) : Parcelable {

    /**
     * The result is not cached, so each read calls isTablet() again. For example, on a tablet
     * where icon_name_tablet is null and icon_name_phone is "x", icon_name yields "x".
     */
    val content_type: MenuContentType get() = if (MainApplication.isTablet()) content_type_tablet ?: content_type_phone else content_type_phone
    val icon_name: String get() = if (MainApplication.isTablet()) icon_name_tablet ?: icon_name_phone else icon_name_phone
    val icon_url: String get() = if (MainApplication.isTablet()) icon_url_tablet ?: icon_url_phone else icon_url_phone
    val items: List<String> get() = if (MainApplication.isTablet()) items_tablet ?: items_phone else items_phone
    val name_menu: String get() = if (MainApplication.isTablet()) name_menu_tablet ?: name_menu_phone else name_menu_phone
    /**
     * This is the only getter that can still return null, which happens when both page names are
     * missing. Page.from covers that case by falling back to name_menu.
     */
    val name_page: String? get() = if (MainApplication.isTablet()) name_page_tablet ?: name_page_phone else name_page_phone

    companion object {
        /**
         * Reads values in exactly the order writeToParcel writes them. Changing the order on
         * either side shifts every later value.
         */
        @JvmField val CREATOR = object : Parcelable.Creator<MenuModelIdiomAware> {
            override fun createFromParcel(parcel: Parcel): MenuModelIdiomAware {
                return MenuModelIdiomAware(
                        if(parcel.readInt() != 0) MenuContentType.valueOf(parcel.readString()!!) else null,
                        MenuContentType.valueOf(parcel.readString()!!),
                        parcel.readString(),
                        parcel.readString()!!,
                        parcel.readString(),
                        parcel.readString()!!,
                        parcel.createStringArrayList(),
                        parcel.createStringArrayList()!!,
                        parcel.readString(),
                        parcel.readString()!!,
                        parcel.readString(),
                        parcel.readString()
                )
            }
            override fun newArray(size: Int): Array<MenuModelIdiomAware?> = arrayOfNulls(size)
        }

        // Parse from string
        fun from(string: String): MenuModelIdiomAware? {
            // Any parse failure, such as malformed JSON, yields null instead of an exception.
            return try {
                Gson().fromJson(string, MenuModelIdiomAware::class.java)
            } catch(e: Exception) {
                null
            }
        }
    }

    // Parcelable implementation

    override fun describeContents(): Int {
        // Zero means the parcel carries no special objects such as file descriptors.
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            if (content_type_tablet != null) {
                writeInt(1)
                writeString(content_type_tablet.name)
            } else {
                writeInt(0)
            }
            writeString(content_type_phone.name)
            // Nullable strings and lists are written as they are. readString and
            // createStringArrayList give back null for them.
            writeString(icon_name_tablet)
            writeString(icon_name_phone)
            writeString(icon_url_tablet)
            writeString(icon_url_phone)
            writeStringList(items_tablet)
            writeStringList(items_phone)
            writeString(name_menu_tablet)
            writeString(name_menu_phone)
            writeString(name_page_tablet)
            writeString(name_page_phone)
        }
    }
}
