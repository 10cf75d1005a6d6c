/*
 * Checks ConfigurationManager against the games.json asset and TestHost's preferences. It covers
 * what each menu page lists, which stored or served configuration wins, the play statistics it
 * records and when an interstitial is due. setUp resets the host and builds a fresh manager. Tests
 * that write preferences build another manager so that it starts from what they wrote. The helpers
 * reach a page by content type and, for categories, by menu name. They reduce each section to its
 * title paired with its items' names.
 */
package com.pelrerex.coolmath

import com.google.gson.Gson
import com.pelrerex.coolmath.models.ConfigurationManager
import com.pelrerex.coolmath.models.GameModelIdiomAware
import com.pelrerex.coolmath.models.MenuContentType
import com.pelrerex.coolmath.models.PageHeader
import com.pelrerex.coolmath.models.StatisticsModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ConfigurationManagerTest {
    private val prefs get() = TestHost.preferences()
    private val assets get() = RuntimeEnvironment.getApplication().assets
    /**
     * Built in setUp after TestHost.prepare, so every test starts from reset preferences.
     */
    private lateinit var manager: ConfigurationManager

    @Before
    fun setUp() {
        TestHost.prepare()
        manager = ConfigurationManager(prefs, assets)
    }

    /**
     * Picks the first menu item of the type. The name narrows the choice for categories, which
     * share one content type.
     */
    private fun page(type: MenuContentType, name: String? = null) =
        manager.dataSource(manager.menu.first { it.content_type == type && (name == null || it.name_menu == name) })
    /**
     * Each section becomes its title (null when it has none) paired with its items' names, e.g.
     * "Popular" to [Ember and Brook, Star Tube Sprint, ...].
     */
    private fun names(type: MenuContentType, name: String? = null) = page(type, name)!!.sections.map { s -> s.title to s.items.map { it.name } }
    /**
     * Looks the game up by id in the first section of the all-games page.
     */
    private fun game(id: String) = manager.dataSource(manager.menu.first { it.content_type == MenuContentType.ALL_GAMES })!!
        .sections[0].items.first { it.gameid == id }
    /**
     * Parses the statistics JSON that the manager stored under the key "statistics".
     */
    private fun statistics() = StatisticsModel.from(prefs.getString("statistics", "")!!)

    @Test
    fun eachPageKindHasItsDataSource() {
        val home = page(MenuContentType.HOME)!!
        // Home shows the logo header, while Popular shows a text header.
        assertTrue(home.header is PageHeader.Logo)
        assertEquals(listOf("New Games" to listOf("Cube Tumble Path", "Star Tube Sprint", "Corner Pie Kitchen", "Tile Doubler", "Wobble Van"),
            "Popular" to listOf("Ember and Brook", "Star Tube Sprint", "Ramp Rider Rally", "Corner Pie Kitchen", "Snake")), names(MenuContentType.HOME))
        assertEquals("See All", home.sections[1].buttonTitle)
        // The Popular page is one untitled section, in the same order as the home page's Popular
        // section.
        assertEquals(listOf(null to listOf("Ember and Brook", "Star Tube Sprint", "Ramp Rider Rally", "Corner Pie Kitchen", "Snake")), names(MenuContentType.POPULAR_GAMES))
        assertEquals("Popular Games", (page(MenuContentType.POPULAR_GAMES)!!.header as PageHeader.Text).title)
        // All games are sorted by name.
        assertEquals(listOf("Corner Pie Kitchen", "Cube Tumble Path", "Ember and Brook", "Ramp Rider Rally", "Snake", "Star Tube Sprint", "Tile Doubler", "Wobble Van"),
            names(MenuContentType.ALL_GAMES)[0].second)
        assertFalse(page(MenuContentType.ALL_GAMES)!!.showFindMoreGamesButton)
        // A category keeps its games in the order of the config, not sorted.
        assertEquals(listOf("Cube Tumble Path", "Tile Doubler", "Ember and Brook"), names(MenuContentType.CATEGORY, "Strategy Puzzle")[0].second)
        // With nothing played yet, My Games has no sections.
        assertTrue(page(MenuContentType.MY_GAMES)!!.sections.isEmpty())
        // Information is not a game page, so it has no data source.
        assertNull(page(MenuContentType.INFORMATION))

        // Keep Playing leaves out what New Games already shows
        manager.trackGameLaunch(game("snake"))
        // After snake, then star-tube-sprint, only Snake is left, because Star Tube Sprint already
        // appears in New Games. Keep Playing is the section at index 1.
        manager.trackGameLaunch(game("star-tube-sprint"))
        assertEquals("Keep Playing" to listOf("Snake"), names(MenuContentType.HOME)[1])
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletMenuLeavesOutInformationAndHomeUsesAHero() {
        // At tablet width (sw600dp) the menu has no Information item.
        assertFalse(manager.menu.any { it.content_type == MenuContentType.INFORMATION })
        val home = page(MenuContentType.HOME)!!
        // The first home section uses a hero card and holds six games.
        assertTrue(home.sections[0].useHero)
        assertEquals(6, home.sections[0].items.size)
        assertFalse(page(MenuContentType.POPULAR_GAMES)!!.showFindMoreGamesButton)
    }

    @Test
    fun storedConfigurationComesBeforeGamesJson() {
        // A copy of the asset with the first menu item renamed, so the menu shows which source was
        // read.
        val stored = assets.open("games.json").bufferedReader().readText().replace("\"name_menu\": \"Home\"", "\"name_menu\": \"Start\"")
        prefs.edit().putString("games", stored).commit()
        assertEquals("Start", ConfigurationManager(prefs, assets).menu[0].name_menu)
        // Stored text that is not JSON is ignored, and games.json is read instead.
        prefs.edit().putString("games", "not json").commit()
        assertEquals("Home", ConfigurationManager(prefs, assets).menu[0].name_menu)
    }

    @Test
    fun recentlyPlayedKeepsTheTenNewestAndMostPlayedCountsOlderPlays() {
        // Eleven games built from ids alone, g1 to g11.
        val fakes = (1..11).map { GameModelIdiomAware.from("{\"gameid\":\"g$it\"}")!! }
        fakes.forEach { manager.trackGameLaunch(it) }
        // Relaunching g6 moves it to the front instead of adding it twice. The list keeps ten
        // entries, so g1, the oldest, has dropped out.
        manager.trackGameLaunch(fakes[5])
        assertEquals(listOf("g6", "g11", "g10", "g9", "g8", "g7", "g5", "g4", "g3", "g2"), statistics().recentlyPlayed)

        repeat(3) { manager.trackGamePlay("snake") }
        repeat(4) { manager.trackGamePlay("tile-doubler") }
        repeat(2) { manager.trackGamePlay("ramp-rider-rally") }
        // Plays are tile-doubler 4, snake 3 and ramp-rider-rally 2; Most Played shows Tile Doubler
        // then Snake. No Recently Played section shows, although eleven fake ids were launched.
        assertEquals("MOST PLAYED" to listOf("Tile Doubler", "Snake"), names(MenuContentType.MY_GAMES).single())
        manager.trackGameLaunch(game("snake"))
        // Once snake is launched it shows under Recently Played and is no longer listed under Most
        // Played.
        assertEquals(listOf("RECENTLY PLAYED" to listOf("Snake"), "MOST PLAYED" to listOf("Tile Doubler")), names(MenuContentType.MY_GAMES))

        // statistics stored without a list count on from an empty one
        prefs.edit().putString("statistics", "{\"gamesPlayed\":[\"snake\"]}").commit()
        // The stored JSON holds only gamesPlayed, so this launch leaves a list of exactly one.
        ConfigurationManager(prefs, assets).trackGameLaunch(game("wobble-van"))
        assertEquals(listOf("wobble-van"), statistics().recentlyPlayed)
    }

    @Test
    fun interstitialIsDueAfterShowAfterLaunchesThenAfterRepeatEvery() {
        val snake = game("snake")
        // True because games.json has the ad placement entry that the no-ads test renames.
        assertTrue(manager.adsAreEnabled)
        manager.trackGameLaunch(snake)
        // With this config, the first interstitial is due at the second launch and again at the
        // third launch after an impression.
        assertFalse(manager.shouldDisplayInterstitial)
        manager.trackGameLaunch(snake)
        assertTrue(manager.shouldDisplayInterstitial)
        // a missed impression leaves the count as it is
        manager.trackAdImpressionMissed()
        assertTrue(manager.shouldDisplayInterstitial)
        // A shown ad starts the count from zero, so two launches are not enough.
        manager.trackAdImpression()
        repeat(2) { manager.trackGameLaunch(snake) }
        assertFalse(manager.shouldDisplayInterstitial)
        manager.trackGameLaunch(snake)
        assertTrue(manager.shouldDisplayInterstitial)
    }

    @Test
    fun longTimeInTheBackgroundStartsTheCountAgain() {
        val snake = game("snake")
        repeat(2) { manager.trackGameLaunch(snake) }
        manager.trackEnterBackground()
        manager.onBecomeActive()
        // A short stay in the background keeps the count, so the ad is still due.
        assertTrue(manager.shouldDisplayInterstitial)

        // Stored statistics whose date lies two hours back, as for a user who has been away that
        // long.
        val away = StatisticsModel(mutableListOf(), mutableListOf(), Date(System.currentTimeMillis() - 2 * 3600 * 1000L))
        prefs.edit().putString("statistics", Gson().toJson(away)).commit()
        val returning = ConfigurationManager(prefs, assets)
        repeat(2) { returning.trackGameLaunch(snake) }
        returning.onBecomeActive()
        // Two launches would make an ad due, but becoming active after the long absence starts the
        // count again.
        assertFalse(returning.shouldDisplayInterstitial)
    }

    @Test
    fun withoutAnAdsEntryNoInterstitialIsShown() {
        // Renames the placement the manager looks for, so the config has no ad entry it knows.
        val noAds = assets.open("games.json").bufferedReader().readText().replace("game_preroll_interstitial_playwiresdk", "other_placement")
        prefs.edit().putString("games", noAds).commit()
        val manager = ConfigurationManager(prefs, assets)
        repeat(3) { manager.trackGameLaunch(game("snake")) }
        assertFalse(manager.adsAreEnabled)
        assertFalse(manager.shouldDisplayInterstitial)
    }

    @Test
    fun refreshKeepsTheConfigurationWhenTheFetchFailsOrTheJsonDoesNotParse() {
        var notified = 0
        // Counts notifications, which come only when a fetched configuration is applied.
        manager.addObserver { _, _ -> notified++ }
        manager.updateFromServer()
        TestHost.waitFor { TestHost.configRequests == 1 }
        // A body that cannot be parsed as JSON.
        TestHost.servedConfig = "{ not json"
        manager.updateFromServer()
        TestHost.waitFor { TestHost.configRequests == 2 }
        // The fetch runs off the test thread. The pause gives a late notification time to arrive
        // before the count is checked.
        Thread.sleep(200)
        assertEquals(0, notified)
        // Neither failed refresh changed the menu.
        assertEquals("Home", manager.menu[0].name_menu)

        // A valid config with the first menu item renamed, which is applied and notified once.
        TestHost.servedConfig = assets.open("games.json").bufferedReader().readText().replace("\"name_menu\": \"Home\"", "\"name_menu\": \"Start\"")
        manager.updateFromServer()
        TestHost.waitFor { notified == 1 }
        assertEquals("Start", manager.menu[0].name_menu)
    }
}
