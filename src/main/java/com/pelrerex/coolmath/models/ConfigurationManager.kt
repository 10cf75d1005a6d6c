/*
 * Loads a game catalogue from saved preferences, or from a bundled asset when that yields nothing,
 * and keeps an id-to-game map in step with it for every lookup. Menu pages and home sections are
 * built from that catalogue together with play statistics. Launch and play statistics are saved to
 * preferences after each tracked event, while ad counters live only in memory and decide when an
 * interstitial is due. On resume the play count may be reset and a remote configuration fetch
 * starts on a worker thread. A successful fetch goes through persistGames, which replaces the
 * catalogue, saves it and notifies Observable observers.
 */
package com.pelrerex.coolmath.models

import android.content.SharedPreferences
import android.content.res.AssetManager
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.pelrerex.coolmath.AdManager
import com.pelrerex.coolmath.MainApplication
import com.google.gson.Gson
import java.net.URL
import java.util.Date
import java.util.Observable
import kotlin.concurrent.thread

class ConfigurationManager(
    private val preferences: SharedPreferences,
    private val assetManager: AssetManager
): Observable(), LifecycleObserver {
    // Constants
    companion object {
        /**
         * When nothing is stored under this key, getDebugUpdateUrl falls back to PROD_UPDATE_URL.
         */
        private const val UPDATE_URL_KEY = "UPDATE_URL_KEY"
        /**
         * debugMenuServerName compares the stored URL to these three exact strings, and any other
         * stored value is reported as "PROD".
         */
        val PROD_UPDATE_URL = "https://www.arcade.example/app/android/production-v2.json"
        val STAGING_UPDATE_URL = "https://www.arcade.example/app/android/staging-v2.json"
        val DEV_UPDATE_URL = "https://stage.arcade.example/app/android/production-v2.json"

        private const val GAMES_KEY = "games"
        private const val DEFAULT_ASSET_NAME = "games.json"
        private const val STATISTICS_KEY = "statistics"

        /**
         * These caps are applied with subList after each insertion at the front, so the oldest ids
         * are dropped first.
         */
        private const val RECENTLY_PLAYED_GAMES_MAXIMUM_SIZE = 10
        private const val GAMES_LAUNCH_HISTORY_MAXIMUM_SIZE = 100
        private const val MAXIMUM_LATEST_GAMES_COUNT_HOME_SCREEN_PHONE = 5
        private const val MAXIMUM_LATEST_GAMES_COUNT_HOME_SCREEN_TABLET = 7
        private const val MAXIMUM_POPULAR_GAMES_COUNT_HOME_SCREEN = 20
        private const val MINIMUM_NUMBER_OF_GAMEPLAYS_FOR_MOST_PLAYED_GAMES_LIST = 3
        /**
         * The value is in seconds; onBecomeActive multiplies it by 1000L to compare it with
         * millisecond timestamps, so 3600 s becomes 3,600,000 ms.
         */
        private const val RESET_PLAY_COUNT_AFTER_SECONDS = 60 * 60

    }
    // Configuration
    private var configuration: ConfigurationModelIdiomAware?
    private var gamesMappingCache: Map<String, GameModelIdiomAware> = mapOf()
    private var statistics: StatisticsModel
    /**
     * Only statistics is read back from preferences; adStatistics starts fresh with each instance,
     * so its counters are never saved.
     */
    private var adStatistics: AdStatisticsModel

    // Configuration source
    private fun getSharedPreferencesConfiguration(): ConfigurationModelIdiomAware? {
        // A missing key is read as an empty string, and if from returns null for it, init falls
        // back to the bundled asset.
        val json = preferences.getString(GAMES_KEY, "") ?: ""
        return ConfigurationModelIdiomAware.from(json)
    }

    /**
     * Any exception while opening, reading or parsing the asset is printed and turned into null,
     * which leaves configuration null; every list lookup then comes back empty and adsAreEnabled
     * is false.
     */
    private fun getAssetsConfiguration(): ConfigurationModelIdiomAware? {
        return try {
            val inputStream = assetManager.open(DEFAULT_ASSET_NAME)
            val json = inputStream.bufferedReader().use { it.readText() }
            ConfigurationModelIdiomAware.from(json)
        } catch (exc: Exception) {
            exc.printStackTrace()
            null
        }

    }

    // Statistics source
    private fun getSharedPreferencesStatistics(): StatisticsModel {
        val json = preferences.getString(STATISTICS_KEY, "") ?: ""
        return StatisticsModel.from(json)
    }

    /**
     * When two games share a gameid, the later one in the list overwrites the earlier one.
     */
    private fun gamesMappingCache(configurationModel: ConfigurationModelIdiomAware): Map<String, GameModelIdiomAware> {
        val cache = mutableMapOf<String, GameModelIdiomAware>()
        configurationModel.games.forEach { cache[it.gameid] = it }
        return cache
    }

    init {
        var configuration = getSharedPreferencesConfiguration()
        if (configuration == null) {
            configuration = getAssetsConfiguration()
        }
        this.configuration = configuration
        this.configuration?.let {
            gamesMappingCache = gamesMappingCache(it)
        }
        this.statistics = getSharedPreferencesStatistics()
        this.adStatistics = AdStatisticsModel()
    }

    // Configuration/statistics persistence
    internal fun persistGames(newConfigurationModel: ConfigurationModelIdiomAware?) {
        // The cache is rebuilt before the save and the notification, so observers that query
        // lookups see the new games.
        configuration = newConfigurationModel
        configuration?.let {
            gamesMappingCache = gamesMappingCache(it)
        }

        val editor = preferences.edit()
        editor.putString(GAMES_KEY, Gson().toJson(newConfigurationModel))
        // commit writes synchronously on the calling thread, which is the worker thread when the
        // call comes from updateFromServer.
        editor.commit()
        // Observable only delivers notifyObservers after setChanged has marked it changed.
        setChanged()
        notifyObservers()
    }

    private fun persistStatistics() {
        val editor = preferences.edit()
        editor.putString(STATISTICS_KEY, Gson().toJson(statistics))
        editor.commit()
    }

    // Debug menu
    fun setDebugUpdateUrl(updateURL: String) {
        preferences.edit().putString(UPDATE_URL_KEY, updateURL).apply()
    }

    private fun getDebugUpdateUrl(): String {
        return preferences.getString(UPDATE_URL_KEY, PROD_UPDATE_URL)!!
    }

    val debugMenuServerName: String get() {
        return when (getDebugUpdateUrl()) {
            DEV_UPDATE_URL -> "DEV"
            STAGING_UPDATE_URL -> "STAGE"
            PROD_UPDATE_URL -> "PROD"
            else -> "PROD"
        }
    }

    // Data lookups
    private fun gamesForIds(gameIds: List<String>): List<GameModelIdiomAware> {
        // Ids with no cached game are dropped silently, and the others keep the order of the id
        // list.
        return gameIds.map { gamesMappingCache[it] }.filterNotNull()
    }

    private fun getPopularGames(): List<GameModelIdiomAware> {
        val popularGameIds = configuration?.lists?.popular ?: emptyList()
        return gamesForIds(popularGameIds)
    }

    private fun getLatestGames(): List<GameModelIdiomAware> {
        val latest = configuration?.lists?.latest ?: emptyList()
        val mutableLatest = gamesForIds(latest).toMutableList()
        // Only the first hero game is moved to the front, so [a, b, h, c] becomes [h, a, b, c].
        val hero = mutableLatest.find { it.hero }
        hero?.let {
            mutableLatest.remove(it)
            mutableLatest.add(0, it)
        }
        return mutableLatest
    }

    private fun getAllGames(): List<GameModelIdiomAware> {
        // Games are ordered by name and then looked up again through the cache, so duplicate ids
        // both resolve to the entry that won in the cache.
        val allGames = configuration?.games?.sortedBy { it.name }?.map { it.gameid } ?: emptyList()
        return gamesForIds(allGames)
    }

    private fun gamesForCategory(categoryId: String): List<GameModelIdiomAware> {
        // A null menu gives an empty list, but first throws when no menu entry has this name_menu.
        val gameIds = configuration?.menu?.first { it.name_menu == categoryId }?.items ?: emptyList()
        return gamesForIds(gameIds)
    }

    // Advertisement statistics
    fun trackGameLaunch(game: GameModelIdiomAware) {

        Log.i("Ads", "trackGameLaunch()")
        val gameId = game.gameid

        // The list is kept move-to-front: launching b with [a, b, c] gives [b, a, c], so each id
        // appears at most once.
        val indexOfGame = statistics.recentlyPlayed.indexOf(gameId)
        if (indexOfGame != -1) {
            statistics.recentlyPlayed.removeAt(indexOfGame)
        }
        statistics.recentlyPlayed.add(0, gameId)
        // toMutableList copies the subList view into an independent list.
        statistics.recentlyPlayed = statistics.recentlyPlayed.subList(0, Math.min(statistics.recentlyPlayed.size, RECENTLY_PLAYED_GAMES_MAXIMUM_SIZE)).toMutableList()

        // This in-memory counter is what shouldDisplayInterstitial compares against its threshold.
        adStatistics.playCount++

        persistStatistics()
    }

    fun trackGamePlay(gameId: String) {
        Log.i("Ads", "trackGamePlay()")
        // Repeats are kept here, newest first, because getMostPlayed counts occurrences in this
        // history.
        statistics.gamesPlayed.add(0, gameId)
        statistics.gamesPlayed = statistics.gamesPlayed.subList(0, Math.min(statistics.gamesPlayed.size, GAMES_LAUNCH_HISTORY_MAXIMUM_SIZE)).toMutableList()
        persistStatistics()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun trackEnterBackground() {
        Log.i("Ads", "trackEnterBackground()")
        // onBecomeActive reads this timestamp to decide whether the play count should restart.
        statistics.enteredBackgroundTimestamp = Date()
        persistStatistics()
    }

    fun trackAdImpression() {
        Log.i("Ads", "trackAdImpression()")
        // Setting this flag switches shouldDisplayInterstitial from showAfter to repeatEvery.
        adStatistics.anInterstitialWasShown = true
        // A shown interstitial resets the missed count to zero and starts counting launches again.
        adStatistics.adImpressionMissedCount = 0
        adStatistics.playCount = 0
    }

    fun trackAdImpressionMissed() {
        Log.i("Ads", "trackAdImpressionMissed()")
        adStatistics.adImpressionMissedCount++
    }

    // Menu page generation
    private fun getRecentlyPlayed() = gamesForIds(statistics.recentlyPlayed.toList())

    private fun getMostPlayed(): List<GameModelIdiomAware> {
        val gamesPlayed = statistics.gamesPlayed.toList()
        val gameCounts = gamesPlayed.groupingBy { it }.eachCount()

        // Every play of a game that reaches the minimum count is kept, so repeated plays add up in the score
        val idsWithMinimumCount = gamesPlayed.filter { (gameCounts[it] ?: 0) >= MINIMUM_NUMBER_OF_GAMEPLAYS_FOR_MOST_PLAYED_GAMES_LIST }
        val idsToExclude = statistics.recentlyPlayed
        val idsToScore = idsWithMinimumCount.filter { !idsToExclude.contains(it) }

        val scored = mutableMapOf<String, Long>()
        for ((recency, id) in idsToScore.withIndex()) {
            if (!scored.containsKey(id)) {
                scored[id] = 0
            }
            // Each occurrence adds recency - 200, so more plays and earlier positions give lower
            // scores; with filtered ids [x, y, x, y, x, y], x scores -200 - 198 - 196 = -594 and y
            // scores -591.
            scored[id] = scored[id]!! + -(100 - recency + 100)
        }

        // The sort is ascending, so the lowest score ranks first (x before y in the example), and
        // equal scores keep first-seen order.
        val ranked = scored.toList().sortedBy { it.second }.map { it.first }

        return gamesForIds(ranked)
    }

    /**
     * This list is rebuilt from the configuration on every read.
     */
    val menu: List<MenuModelIdiomAware> get() {
        val configuration = configuration?.menu ?: emptyList()
        val menu = configuration.toMutableList()

        if (MainApplication.isTablet()) {
            // Tablets should not display the information tab
            val informationTab = configuration.find { it.content_type == MenuContentType.INFORMATION }
            informationTab?.let {
                menu.remove(it)
            }
            return menu
        } else {
            return menu
        }
    }

    private fun homeDataSource(): Page {
        val maximumLatestGamesCount = if (MainApplication.isTablet()) {
            MAXIMUM_LATEST_GAMES_COUNT_HOME_SCREEN_TABLET
        } else {
            MAXIMUM_LATEST_GAMES_COUNT_HOME_SCREEN_PHONE
        }
        val newSection = getLatestGames().take(maximumLatestGamesCount)
        // Games already shown under New are left out of Keep Playing.
        val keepPlayingSection = getRecentlyPlayed().filter { !newSection.contains(it) }
        val popularSection = getPopularGames().take(MAXIMUM_POPULAR_GAMES_COUNT_HOME_SCREEN)
        val newGamesPageSection = PageSection("New Games", newSection, MainApplication.isTablet(), null)
        val keepPlayingPageSection = PageSection("Keep Playing", keepPlayingSection, false, null)
        val popularPageSection = PageSection("Popular", popularSection, false, "See All")
        // Only the Keep Playing section is dropped when empty; the New and Popular sections are
        // always included, even when empty.
        val sections = if (!keepPlayingSection.isEmpty()) {
            listOf(newGamesPageSection, keepPlayingPageSection, popularPageSection)
        } else {
            listOf(newGamesPageSection, popularPageSection)
        }
        return Page(MenuContentType.HOME,
            PageHeader.Logo(),
            sections,
            true)
    }

    private fun myGamesDataSource(menuItem: MenuModelIdiomAware): Page {
        val recentlyPlayed = getRecentlyPlayed()
        val mostPlayed = getMostPlayed()
        val mostPlayedSectionName = "MOST PLAYED"
        val recentlyPlayedSectionName = "RECENTLY PLAYED"
        val recentlyPlayedSection = PageSection(recentlyPlayedSectionName, recentlyPlayed, false, null)
        val mostPlayedSection = PageSection(mostPlayedSectionName, mostPlayed, false, null)
        // Each empty section is omitted, so the page can have zero, one or two sections.
        val sections = if (recentlyPlayed.size == 0 && mostPlayed.size == 0) {
            emptyList<PageSection>()
        } else if (recentlyPlayed.size == 0) {
            listOf(mostPlayedSection)
        } else if (mostPlayed.size == 0) {
            listOf(recentlyPlayedSection)
        } else {
            listOf(recentlyPlayedSection, mostPlayedSection)
        }

        // The header text falls back to name_menu when name_page is null.
        return Page(menuItem.content_type,
                PageHeader.Text(menuItem.name_page ?: menuItem.name_menu),
                sections,
                true)
    }

    /**
     * Only INFORMATION maps to null here, and the when covers every content type without an else
     * branch.
     */
    fun dataSource(menuItem: MenuModelIdiomAware): Page? {
        return when (menuItem.content_type) {
            MenuContentType.HOME -> {
                homeDataSource()
            }
            MenuContentType.MY_GAMES -> {
                myGamesDataSource(menuItem)
            }
            MenuContentType.POPULAR_GAMES -> {
                val pageSection = PageSection(null, getPopularGames(), false, null)
                Page.from(menuItem, pageSection, true)
            }
            MenuContentType.ALL_GAMES -> {
                val pageSection = PageSection(null, getAllGames(), false, null)
                Page.from(menuItem, pageSection, false)
            }
            MenuContentType.CATEGORY -> {
                val pageSection = PageSection(null, gamesForCategory(menuItem.name_menu), false, null)
                Page.from(menuItem, pageSection, true)
            }
            MenuContentType.INFORMATION -> null
        }
    }

    fun instructionsDataSource(page: Page): Instructions {
        // Each game gets the color for its index within its own section, and this happens before
        // duplicates are removed.
        val gamesWithColors = page.sections.flatMap { section -> section.items.mapIndexed { idx: Int, game: GameModelIdiomAware -> ColoredGameModelIdiomAware(game, section.colorForIndex(idx)) } }
        // seenids.add returns false for an id already seen, so only the first appearance of a game
        // and its color survive; if a game appears in both New and Popular, the New color is kept.
        val gamesWithColorsUniq = { val seenids = mutableSetOf<String>()
                                            gamesWithColors.filter { seenids.add(it.game.gameid) }
        }()
        val games = gamesWithColorsUniq.map { it.game }
        val colors = gamesWithColorsUniq.map { it.color }
        return Instructions(games, colors)
    }

    // Remote Configuration
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onBecomeActive() {
        // Launches are counted afresh after a long time in the background.
        statistics.enteredBackgroundTimestamp?.let {
            // Example: the app goes to the background at 10:00 and resumes at 11:30; 5,400,000 ms
            // exceeds 3,600,000 ms, so the play count starts over.
            if (Date().time - it.time > RESET_PLAY_COUNT_AFTER_SECONDS * 1000L) {
                adStatistics.playCount = 0
            }
        }
        // A fetch is started on every resume, whether or not the play count was reset.
        updateFromServer()
    }

    /**
     * Fetches the configuration at the stored update URL off the main thread. A failed fetch or a
     * JSON that does not parse keeps the current configuration.
     */
    fun updateFromServer() {
        // The URL is read on the calling thread, before the worker thread starts.
        val updateUrl = getDebugUpdateUrl()
        thread {
            try {
                // persistGames runs on this worker thread, so observers are notified there and not
                // on the main thread.
                ConfigurationModelIdiomAware.from(URL(updateUrl).readText())?.let { persistGames(it) }
            } catch (exc: Exception) {
                Log.w("Configuration", "update from $updateUrl failed: $exc")
            }
        }
    }

    // Ads
    private val interstitialAdModel: AdModel?
        get() = configuration?.ads?.firstOrNull { it.placementName == AdManager.PLACEMENT_INTERSTITIAL }

    /**
     * Ads count as enabled exactly when the configuration lists an interstitial placement.
     */
    val adsAreEnabled: Boolean
        get() {
            return interstitialAdModel != null
        }

    /**
     * Due when the launches since the last interstitial exceed show_after before the first one
     * was shown, and repeat_every after it.
     */
    val shouldDisplayInterstitial: Boolean
        get() {
            val adModel = interstitialAdModel ?: return false
            // Example: with showAfter 3, the fourth launch makes playCount 4, which exceeds 3;
            // after an impression resets playCount to 0, a repeatEvery of 5 is due again at the
            // sixth launch.
            val threshold = if (adStatistics.anInterstitialWasShown) adModel.repeatEvery else adModel.showAfter
            return adStatistics.playCount > threshold
        }
}
