/*
 * Checks that the model classes survive a Parcel round trip and parse JSON as expected. This
 * includes the keys ending in -ipad, which are read at tablet sizes, and a null result for
 * malformed input. roundTrip writes a value, rewinds the parcel, rebuilds the value with the
 * class's CREATOR and recycles the parcel, so equality shows that every field was written and read
 * back in order.
 */
package com.pelrerex.coolmath

import android.os.Parcel
import android.os.Parcelable
import com.pelrerex.coolmath.miniapps.model.MiniAppGame
import com.pelrerex.coolmath.models.AdModel
import com.pelrerex.coolmath.models.ConfigurationModelIdiomAware
import com.pelrerex.coolmath.models.GameModelIdiomAware
import com.pelrerex.coolmath.models.ListsModelIdiomAware
import com.pelrerex.coolmath.models.MenuModelIdiomAware
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Writing leaves the position at the end, so it is reset to 0 before reading.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    private val gamesJson get() = RuntimeEnvironment.getApplication().assets.open("games.json").bufferedReader().readText()

    @Test
    fun modelsSurviveAParcelRoundTripWithAndWithoutTabletValues() {
        val configuration = ConfigurationModelIdiomAware.from(gamesJson)!!
        assertEquals(configuration, roundTrip(configuration, ConfigurationModelIdiomAware.CREATOR))
        val tabletGame = GameModelIdiomAware.from(
            "{\"gameid\":\"a\",\"gameid-ipad\":\"b\",\"hero\":false,\"hero-ipad\":true,\"force_new-ipad\":false,\"name\":\"A\",\"base_path_url\":\"u\"," +
                "\"game_url\":\"g\",\"hero_image_url\":\"h\",\"instructions\":\"i\",\"last_modified\":\"l\",\"screenshot_url\":\"s\",\"summary\":\"m\",\"thumbnail_url\":\"t\"}")!!
        assertEquals(tabletGame, roundTrip(tabletGame, GameModelIdiomAware.CREATOR))
        val tabletMenu = MenuModelIdiomAware.from("{\"content_type\":\"CATEGORY\",\"content_type-ipad\":\"HOME\",\"icon_name\":\"x\",\"icon_url\":\"\",\"items\":[\"a\"],\"items-ipad\":[],\"name_menu\":\"X\"}")!!
        assertEquals(tabletMenu, roundTrip(tabletMenu, MenuModelIdiomAware.CREATOR))
        val lists = ListsModelIdiomAware(listOf("a"), listOf("b"), null, listOf())
        assertEquals(lists, roundTrip(lists, ListsModelIdiomAware.CREATOR))
        val ad = AdModel("p", "u", 1, 2)
        assertEquals(ad, roundTrip(ad, AdModel.CREATOR))
        val miniApp = MiniAppGame("hangman", "Hangman", "url", "rules")
        assertEquals(miniApp, roundTrip(miniApp, MiniAppGame.CREATOR))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletReadsTheIpadValuesAndFallsBackToThePhoneOnes() {
        val game = GameModelIdiomAware.from("{\"gameid\":\"a\",\"gameid-ipad\":\"b\",\"name\":\"A\",\"hero\":false,\"hero-ipad\":true}")!!
        assertEquals(listOf("b", "A", true), listOf(game.gameid, game.name, game.hero))
        // latest takes its tablet list, and popular falls back to the phone list.
        val lists = ListsModelIdiomAware.from("{\"latest\":[\"a\"],\"latest-ipad\":[\"b\"],\"popular\":[\"c\"]}")!!
        assertEquals(listOf(listOf("b"), listOf("c")), listOf(lists.latest, lists.popular))
    }

    @Test
    fun malformedJsonGivesNoModel() {
        assertNull(ConfigurationModelIdiomAware.from("{"))
        assertNull(GameModelIdiomAware.from("["))
        assertNull(MenuModelIdiomAware.from("{\"content_type\": 3"))
        assertNull(AdModel.from("nope"))
        assertNull(MiniAppGame.fromJson("{]"))
    }
}
