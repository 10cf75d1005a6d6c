/*
 * Drives the app through MenuActivity and GameplayActivity under Robolectric. It covers starting a
 * game, the interstitial that may come before it, and how lost and regained networks are shown.
 * setUp prepares TestHost and tearDown closes what was opened, so each test starts from a fresh
 * menu. launch taps a game through the menu and returns the intent that started GameplayActivity.
 * That intent's PARAM_WAIT_FOR_INTERSTITIAL extra tells whether the game has to wait for an ad.
 */
package com.pelrerex.coolmath

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.melrelix.playwiresdk.PWAdBid
import com.melrelix.playwiresdk.PWAdBidder
import com.melrelix.playwiresdk.PWAdServerConfig
import com.melrelix.playwiresdk.PWAdServerType
import com.melrelix.playwiresdk.PWAdUnitConfig
import com.melrelix.playwiresdk.PlaywireSDK
import com.pelrerex.coolmath.models.GameModelIdiomAware
import com.pelrerex.coolmath.models.MenuContentType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork

/** Answers a bid request a second later, as a bidder over the network does. */
class LateBidder : PWAdBidder {
    /**
     * Used by a single test that runs the SDK in its own sandbox.
     */
    override fun requestBid(serverConfig: PWAdServerConfig, adUnitConfig: PWAdUnitConfig, callback: (PWAdBid?) -> Unit) {
        // Posts a null bid to the main looper a second later, so the slot's load stays open until
        // the looper's clock is moved.
        Handler(Looper.getMainLooper()).postDelayed({ callback(null) }, 1000)
    }
}

@RunWith(RobolectricTestRunner::class)
class GameplayTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestHost.prepare()

    @After
    fun tearDown() = TestHost.closeAll()

    /**
     * Reads games from the application's own ConfigurationManager, the one the activities use.
     */
    private fun game(id: String): GameModelIdiomAware {
        val allGames = MainApplication.configurationManager.menu.first { it.content_type == MenuContentType.ALL_GAMES }
        return MainApplication.configurationManager.dataSource(allGames)!!.sections[0].items.first { it.gameid == id }
    }

    /**
     * Runs the looper so that the start goes through, then pops the intent of the activity that
     * was started.
     */
    private fun launch(menu: MenuActivity, id: String): Intent {
        menu.navigateToGame(game(id))
        TestHost.idle()
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Null while the WebView has loaded nothing.
     */
    private fun loadedUrl(activity: GameplayActivity) = shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl

    /**
     * The callbacks the app registered with ConnectivityManager, through which tests fake a lost
     * or regained network.
     */
    private fun networkCallbacks() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).networkCallbacks

    @Test
    fun playingAGameLoadsItsUrlAndCountsThePlayAfter30Seconds() {
        val intent = launch(TestHost.startMenu(), "snake")
        // The default is true, so a missing extra would fail the check; no ad is due at the first
        // launch.
        assertFalse(intent.getBooleanExtra(GameplayActivity.PARAM_WAIT_FOR_INTERSTITIAL, true))
        val activity = TestHost.start(GameplayActivity::class.java, intent)
        assertEquals("https://www.arcade.example/snake/index.html", loadedUrl(activity))
        TestHost.idle(29)
        // Just before the 30-second mark no play has been stored yet.
        assertTrue(TestHost.preferences().getString("statistics", "")!!.contains("\"gamesPlayed\":[]"))
        TestHost.idle(2)
        // Just past it, snake is counted as played.
        assertTrue(TestHost.preferences().getString("statistics", "")!!.contains("\"gamesPlayed\":[\"snake\"]"))
    }

    @Test
    fun interstitialShowsOnTheLaunchesThatTheFrequencyRuleAllowsAndTheGameWaitsForIt() {
        val menu = TestHost.startMenu()
        // Both mediators log their config at startup, which shows they were initialized from the
        // bundled settings.
        assertTrue(ShadowLog.getLogsForTag("PWAdMediator_AdColony").any { it.msg.contains("adcolony_appId=app0000000000000000") })
        assertTrue(ShadowLog.getLogsForTag("PWAdMediator_Vungle").any { it.msg.contains("vungle_startMuted=true") })
        val waits = (1..5).map { launch(menu, "snake") }
        // Ads are due at the second launch and then at the third launch after the shown one, which
        // makes it the fifth.
        assertEquals(listOf(false, true, false, false, true), waits.map { it.getBooleanExtra(GameplayActivity.PARAM_WAIT_FOR_INTERSTITIAL, false) })
        // Each due ad was shown and logged once to analytics.
        assertEquals(2, ShadowLog.getLogsForTag("FlurryAgent").count { it.msg.contains("Ad: Displayed") })

        val activity = TestHost.start(GameplayActivity::class.java, waits[1])
        // A game started with the wait flag loads nothing at first.
        assertNull(loadedUrl(activity))
        TestHost.idle(2)
        // After the ad is out of the way, the game's URL loads.
        assertEquals("https://www.arcade.example/snake/index.html", loadedUrl(activity))
    }

    @Test
    fun aFailedLoadOfTheNextAdDoesNotStartTheGameAgain() {
        val menu = TestHost.startMenu()
        launch(menu, "snake")
        // the unit is gone from the ad settings, so the load that follows the shown ad fails
        PlaywireSDK.loadFromString("{}")
        // The second launch is due an ad and still waits for it.
        assertTrue(launch(menu, "snake").getBooleanExtra(GameplayActivity.PARAM_WAIT_FOR_INTERSTITIAL, false))
        assertTrue(ShadowLog.getLogsForTag("Ads").any { it.msg == "onAdFailedToLoad()" })
        // No further activity start happened, so the failed load did not launch the game again.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** In a sandbox of its own (instrumentedPackages), so the bidder stays out of the other tests. */
    @Test
    @Config(instrumentedPackages = ["com.melrelix.playwiresdk.PlaywireSDK"])
    fun aGameTappedBeforeTheAdSlotHasLoadedStartsWithoutAnInterstitial() {
        // The bidder answers a second late, so the slot the menu loads at start is not ready when
        // the game is first tapped.
        PlaywireSDK.setBidderClassForServerType(LateBidder::class, PWAdServerType.Prebid)
        val menu = TestHost.startMenu()
        // First launch, no ad due.
        assertFalse(launch(menu, "snake").getBooleanExtra(GameplayActivity.PARAM_WAIT_FOR_INTERSTITIAL, true))
        // The late bid arrives and the slot finishes loading, so the second launch, with an ad
        // due, waits for it.
        TestHost.idle(1)
        assertTrue(launch(menu, "snake").getBooleanExtra(GameplayActivity.PARAM_WAIT_FOR_INTERSTITIAL, false))
    }

    @Test
    fun offlineShowsTheOfflineTextAndALostConnectionASnackbar() {
        val intent = launch(TestHost.startMenu(), "snake")
        val online = TestHost.start(GameplayActivity::class.java, intent)
        assertEquals(View.GONE, online.findViewById<View>(R.id.offlineText).visibility)
        // Fakes a lost network on every registered callback. The loop runs over a copy, so a
        // callback that changes the registrations does not disturb it.
        networkCallbacks().toList().forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        TestHost.idle(1)
        // Losing the connection mid-game shows a snackbar.
        assertTrue(TestHost.screen(online).contains("No internet connection"))

        TestHost.setOnline(false)
        val offline = TestHost.start(GameplayActivity::class.java, intent)
        // Started offline, the game shows the offline text and loads no URL.
        assertEquals(View.VISIBLE, offline.findViewById<View>(R.id.offlineText).visibility)
        assertNull(loadedUrl(offline))
    }

    @Test
    fun menuAsksForAnInterstitialWhenTheConnectionReturns() {
        TestHost.startMenu()
        // Regaining the network makes the menu ask for an interstitial. One is already loaded, so
        // the request is cancelled, as logged.
        networkCallbacks().toList().forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        TestHost.idle()
        assertTrue(ShadowLog.getLogsForTag("Ads").any { it.msg.contains("cancelled because the ad is ready to be shown") })
    }
}
