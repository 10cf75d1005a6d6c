/*
 * Robolectric tests for the Hangman mini-app. They cover the splash screen that launches the game
 * screen, interstitial ads on the next level, the offline widget driven by connectivity callbacks,
 * and the info menu, which is a separate activity on phones and a dialog fragment on tablets.
 * Robolectric does not follow started intents, so startHangman performs the splash-to-game hop
 * itself. It starts the game activity with the intent the splash recorded.
 */
package com.pelrerex.coolmath

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import com.pelrerex.coolmath.TestHost.texts
import com.pelrerex.coolmath.TestHost.withText
import com.pelrerex.coolmath.miniapps.MiniAppsGamePlayActivity
import com.pelrerex.coolmath.miniapps.MiniAppsSplashActivity
import com.pelrerex.coolmath.miniapps.infomenu.MiniAppsInfoDialogFragment
import com.pelrerex.coolmath.miniapps.infomenu.MiniAppsInfoMenuActivity
import com.pelrerex.coolmath.models.MenuContentType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

@RunWith(RobolectricTestRunner::class)
class MiniAppsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val hangmanUrl = "https://www.arcade.example/hangman/index.html"
    /**
     * Expected How to Play text, compared word for word in both info tests.
     */
    private val instructions = "Guess the hidden word one letter at a time. Every wrong letter adds a part to the hangman; find the word before the drawing is complete."

    @Before
    fun setUp() = TestHost.prepare()

    @After
    fun tearDown() = TestHost.closeAll()

    /**
     * Kotlin's infix and binds tighter than !=, so this masks the fullscreen flag before comparing
     * with zero.
     */
    private fun isImmersive(activity: android.app.Activity) =
        activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0

    /** The game screen that the splash screen opens. */
    private fun startHangman(): MiniAppsGamePlayActivity {
        // Idling once lets the splash's delayed launch run, so its intent can be taken from the
        // application.
        TestHost.start(MiniAppsSplashActivity::class.java)
        TestHost.idle(1)
        return TestHost.start(MiniAppsGamePlayActivity::class.java, shadowOf(app).nextStartedActivity)
    }

    /**
     * Javascript calls also go through loadUrl, so this can be a javascript: URL as well as a
     * page.
     */
    private fun loadedUrl(activity: MiniAppsGamePlayActivity) = shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl

    @Test
    fun splashReadsHangmanAfterHalfASecondAndOpensTheGameScreen() {
        val splash = TestHost.start(MiniAppsSplashActivity::class.java)
        assertTrue(isImmersive(splash))
        // Nothing is started until the splash delay has passed.
        assertNull(shadowOf(app).nextStartedActivity)
        TestHost.idle(1)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MiniAppsGamePlayActivity::class.java.name, intent.component!!.className)
        assertTrue(splash.isFinishing)
        val game = TestHost.start(MiniAppsGamePlayActivity::class.java, intent)
        assertNotNull(game.supportActionBar)
        assertEquals("Hangman", game.findViewById<android.widget.TextView>(R.id.toolbar_title).text.toString())
        assertEquals(hangmanUrl, loadedUrl(game))
        assertTrue(isImmersive(game))
    }

    @Test
    fun everyFourthNextLevelShowsAnInterstitialBeforeProceeding() {
        // two game launches counted in the portal let the frequency rule show interstitials
        val allGames = MainApplication.configurationManager.menu.first { it.content_type == MenuContentType.ALL_GAMES }
        // Records two game launches for the first All Games item.
        repeat(2) { MainApplication.configurationManager.trackGameLaunch(MainApplication.configurationManager.dataSource(allGames)!!.sections[0].items[0]) }
        val game = startHangman()
        // Counts the analytics log lines for shown ads, so the test can compare before and after.
        val displayed = { ShadowLog.getLogsForTag("FlurryAgent").count { it.msg.contains("Ad: Displayed") } }
        val before = displayed()
        // With the ad rule firing every fourth action, the first three clicks only tell the page
        // to proceed.
        repeat(3) {
            game.onNextLevelClicked()
            TestHost.idle()
            assertEquals("javascript:proceedNextLevel()", loadedUrl(game))
        }
        assertEquals(before, displayed())
        // Loading the game page again replaces the last loaded URL, so the later check proves that
        // proceedNextLevel was sent after the ad, not left over from the loop.
        game.findViewById<WebView>(R.id.webview).loadUrl(hangmanUrl)
        game.onNextLevelClicked()
        // The fourth click shows an ad first. The flag stays set until idling lets the ad finish,
        // and then the level proceeds.
        assertTrue(game.isShowingAd)
        TestHost.idle()
        assertEquals(before + 1, displayed())
        assertEquals("javascript:proceedNextLevel()", loadedUrl(game))
        assertFalse(game.isShowingAd)
    }

    @Test
    fun offlineWidgetShowsWhileOfflineAndTheGameLoadsWhenTheNetworkReturns() {
        // Offline at launch, the widget shows and no page is loaded.
        TestHost.setOnline(false)
        val game = startHangman()
        val widget = game.findViewById<View>(R.id.offlineWidget)
        assertEquals(View.VISIBLE, widget.visibility)
        assertNull(loadedUrl(game))

        TestHost.setOnline(true)
        val callbacks = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).networkCallbacks.toList()
        // Simulates the network returning by calling onAvailable on every registered callback.
        // This hides the widget and loads the game, and onLost brings the widget back.
        callbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        TestHost.idle()
        assertEquals(View.GONE, widget.visibility)
        assertEquals(hangmanUrl, loadedUrl(game))
        callbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        TestHost.idle()
        assertEquals(View.VISIBLE, widget.visibility)
        // The widget's close button finishes the game activity.
        game.findViewById<View>(R.id.closeAppButton).performClick()
        assertTrue(game.isFinishing)
    }

    @Test
    fun phoneInfoMenuShowsHowToPlayAndItsIntents() {
        val game = startHangman()
        game.findViewById<View>(R.id.btn_info).performClick()
        // A controller is used so the activity can be recreated below.
        val controller = TestHost.startController(MiniAppsInfoMenuActivity::class.java, shadowOf(app).nextStartedActivity)
        (withText(controller.get().findViewById(R.id.menuContainer), "How to Play")!!.parent as View).performClick()
        TestHost.idle(1)
        // a rotation keeps How to Play, and back returns to the menu
        controller.recreate()
        TestHost.idle(1)
        val menu = controller.get()
        val container = menu.findViewById<View>(R.id.menuContainer)
        // Clicks a menu row by its label, then idles so the resulting page or intent is in place.
        val row = { name: String -> (withText(container, name)!!.parent as View).performClick(); TestHost.idle(1) }
        assertEquals(listOf("How to Play", instructions), texts(container))
        menu.onBackPressed()
        TestHost.idle(1)
        assertFalse(menu.isFinishing)
        // The seven entries are How to Play and the six entries checked below.
        assertEquals(7, texts(container).size)
        val expected = mapOf("Rate this app" to "market://details?id=com.pelrerex.coolmath",
            "Privacy policy" to "https://m.arcade.example/app-privacy-policy", "Terms of use" to "https://m.arcade.example/app-terms-of-use")
        // Each of these rows opens its address, and the test reads the data of the next started
        // intent.
        expected.forEach { (name, url) -> row(name); assertEquals(url, shadowOf(app).nextStartedActivity.dataString) }
        row("Share this app")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        row("Contact us")
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).nextStartedActivity.action)
        row("Attributions")
        // Attributions opens the licenses screen, which is matched by a class-name suffix.
        assertTrue(shadowOf(app).nextStartedActivity.component!!.className.endsWith("OssLicensesMenuActivity"))
        menu.onBackPressed()
        assertTrue(menu.isFinishing)
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    fun tabletInfoDialogShowsHowToPlayAndBackClosesIt() {
        val game = startHangman()
        game.findViewById<View>(R.id.btn_info).performClick()
        TestHost.idle()
        val dialog = game.supportFragmentManager.fragments.filterIsInstance<MiniAppsInfoDialogFragment>().single()
        val content = dialog.requireView()
        (withText(content, "How to Play")!!.parent as View).performClick()
        TestHost.idle(1)
        assertTrue(texts(content).contains(instructions))
        // The back key is sent to the dialog itself. The first press returns from How to Play to
        // the menu, and the second dismisses the fragment.
        val back = { dialog.requireDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); TestHost.idle(1) }
        back()
        assertTrue(texts(content).contains("Terms of use"))
        back()
        assertFalse(dialog.isAdded)
    }
}
