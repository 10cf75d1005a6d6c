/*
 * Holds app configuration parsed from JSON. Each of games, lists, menu, version and ads has a
 * phone value and an optional tablet value under a key ending in "-ipad". The public properties
 * return the tablet value only when MainApplication.isTablet() is true and that value is present,
 * and return the phone value otherwise. The object is Parcelable, so writeToParcel and
 * CREATOR.createFromParcel must handle the fields in the same fixed order. The companion's from
 * function builds an instance from a JSON string with Gson.
 */
package com.pelrerex.coolmath.models

import android.os.Parcel
import android.os.Parcelable
import com.pelrerex.coolmath.MainApplication
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class ConfigurationModelIdiomAware(
		@SerializedName("games-ipad") private val games_tablet: List<GameModelIdiomAware>?,
		@SerializedName("games") private val games_phone: List<GameModelIdiomAware>,
		@SerializedName("lists-ipad") private val lists_tablet: ListsModelIdiomAware?,
		@SerializedName("lists") private val lists_phone: ListsModelIdiomAware,
		@SerializedName("menu-ipad") private val menu_tablet: List<MenuModelIdiomAware>?,
		@SerializedName("menu") private val menu_phone: List<MenuModelIdiomAware>,
		@SerializedName("version-ipad") private val version_tablet: String?,
		@SerializedName("version") private val version_phone: String,
		@SerializedName("ads-ipad") private val ads_tablet: List<AdModel>?,
		@SerializedName("ads") private val ads_phone: List<AdModel>)
	:
		Parcelable {

	/**
	 * Example: on a tablet whose JSON lacks "games-ipad", games_tablet is null and the phone list
	 * is returned. The other four accessors below apply the same rule.
	 */
	val games: List<GameModelIdiomAware>
		get() {
			if (MainApplication.isTablet() && games_tablet != null)
				return games_tablet
			else
				return games_phone
		}

	val lists: ListsModelIdiomAware
		get() {
			if (MainApplication.isTablet() && lists_tablet != null)
				return lists_tablet
			else
				return lists_phone
		}

	val menu: List<MenuModelIdiomAware>
		get() {
			if (MainApplication.isTablet() && menu_tablet != null)
				return menu_tablet
			else
				return menu_phone
		}

	val version: String
		get() {
			if (MainApplication.isTablet() && version_tablet != null)
				return version_tablet
			else
				return version_phone
		}

	val ads: List<AdModel>
		get() {
			if (MainApplication.isTablet() && ads_tablet != null)
				return ads_tablet
			else
				return ads_phone
		}

    /**
     * Returns 0 because no field holds a file descriptor that needs flagging.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each optional list is written as a flag (0 absent, 1 present), then, if present, its size
     * and its elements. Required lists are written as size then elements. For example, a null
     * games_tablet and two phone games give 0, 2, game, game. createFromParcel reads back in this
     * exact order, so adding or moving a field means changing both methods in step.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        if (games_tablet == null) {
            writeInt(0)
        } else {
            writeInt(1)
            this.writeInt(games_tablet.size)
            games_tablet.forEach { it.writeToParcel(this, 0) }
        }
        writeInt(games_phone.size)
        games_phone.forEach { it.writeToParcel(this, 0) }
        if (lists_tablet == null) {
            writeInt(0)
        } else {
            writeInt(1)
            // ListsModelIdiomAware writes its own contents, so no size is written here.
            lists_tablet.writeToParcel(this, 0)
        }
        lists_phone.writeToParcel(this, 0)
        if (menu_tablet == null) {
            writeInt(0)
        } else {
            writeInt(1)
            this.writeInt(menu_tablet.size)
            menu_tablet.forEach { it.writeToParcel(this, 0) }
        }
        this.writeInt(menu_phone.size)
        menu_phone.forEach { it.writeToParcel(this, 0) }
        // The versions need no flag because writeString records null itself and readString returns
        // it as null.
        this.writeString(version_tablet)
        this.writeString(version_phone)
        if (ads_tablet == null) {
            writeInt(0)
        } else {
            writeInt(1)
            this.writeInt(ads_tablet.size)
            ads_tablet.forEach { it.writeToParcel(this, 0) }
        }
        writeInt(ads_phone.size)
        ads_phone.forEach { it.writeToParcel(this, 0) }
    }

	companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<ConfigurationModelIdiomAware> {
			// Reads values in exactly the order writeToParcel wrote them. One read out of place
			// shifts every later read.
			override fun createFromParcel(source: Parcel): ConfigurationModelIdiomAware {
                var gamesTablet : List<GameModelIdiomAware>? = null
                val gamesPhone : MutableList<GameModelIdiomAware> = mutableListOf()
                var listsTablet : ListsModelIdiomAware? = null
                var listsPhone : ListsModelIdiomAware? = null
                var menuTablet : List<MenuModelIdiomAware>? = null
                val menuPhone : MutableList<MenuModelIdiomAware> = mutableListOf()
                var versionTablet : String? = null
                var versionPhone : String? = null
                var adsTablet : List<AdModel>? = null
                val adsPhone : MutableList<AdModel> = mutableListOf()
                // A flag of 0 leaves the tablet list null, matching a missing "-ipad" key.
                if (source.readInt() != 0) {
                    val list : MutableList<GameModelIdiomAware> = mutableListOf()
                    (1..source.readInt()).forEach {
                        list.add(GameModelIdiomAware.CREATOR.createFromParcel(source))
                    }
                    gamesTablet = list
                }
                (1..source.readInt()).forEach {
                    gamesPhone.add(GameModelIdiomAware.CREATOR.createFromParcel(source))
                }
                if (source.readInt() != 0)
                    listsTablet = ListsModelIdiomAware.CREATOR.createFromParcel(source)
                listsPhone = ListsModelIdiomAware.CREATOR.createFromParcel(source)
                if (source.readInt() != 0) {
                    val list : MutableList<MenuModelIdiomAware> = mutableListOf()
                    (1..source.readInt()).forEach {
                        list.add(MenuModelIdiomAware.CREATOR.createFromParcel(source))
                    }
                    menuTablet = list
                }
                (1..source.readInt()).forEach {
                    menuPhone.add(MenuModelIdiomAware.CREATOR.createFromParcel(source))
                }
                versionTablet = source.readString()
                versionPhone = source.readString()
                if (source.readInt() != 0) {
                    val list : MutableList<AdModel> = mutableListOf()
                    (1..source.readInt()).forEach {
                        list.add(AdModel.CREATOR.createFromParcel(source))
                    }
                    adsTablet = list
                }
                (1..source.readInt()).forEach {
                    adsPhone.add(AdModel.CREATOR.createFromParcel(source))
                }
                // listsPhone and versionPhone are assigned above from values written from non-null
                // fields, which is what the !! asserts.
                return ConfigurationModelIdiomAware(gamesTablet
					, gamesPhone
					, listsTablet
					, listsPhone!!
					, menuTablet
					, menuPhone
					, versionTablet
					, versionPhone!!
					, adsTablet
					, adsPhone)
            }
			override fun newArray(size: Int): Array<ConfigurationModelIdiomAware?> = arrayOfNulls(size)
        }

		fun from(string: String): ConfigurationModelIdiomAware? {
			return try {
				val gson = Gson()
				gson.fromJson(string, ConfigurationModelIdiomAware::class.java)
			} catch (e: Exception) {
				null
			}
		}
	}
}
